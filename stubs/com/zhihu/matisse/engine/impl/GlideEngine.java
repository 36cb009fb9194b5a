/*
 * Stand-in for Matisse's Glide image engine (com.zhihu.matisse.engine.impl.GlideEngine): Matisse is
 * not served by any Maven registry. The engine draws the picker's own grid; the system picker used by
 * the stand-in draws its own, so it has nothing to do.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
