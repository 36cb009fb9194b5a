/*
 * Stand-in for Matisse's capture strategy (com.zhihu.matisse.internal.entity.CaptureStrategy): Matisse
 * is not served by any Maven registry. Where a camera shot is saved: the shared pictures folder
 * (public) or the app's own, in the given sub-folder, shared through the FileProvider of the given
 * authority.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
