/*
 * Stand-in for Luban's compress listener (top.zibin.luban): Luban is not served by any Maven
 * registry. The callbacks YsServiceActivity implements, called on the main thread.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
