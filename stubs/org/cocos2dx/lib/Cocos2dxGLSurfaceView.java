/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib), which no registry serves. No
 * renderer is set (the game is the libgame.so stand-in), so events queued for the GL thread run in
 * order on the main looper.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Runs on the main thread here, not a GL thread.
     */
    @Override
    public void queueEvent(Runnable runnable) {
        glHandler.post(runnable);
    }
}
