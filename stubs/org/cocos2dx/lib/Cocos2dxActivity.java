/*
 * Stand-in for the Cocos2d-x engine activity (org.cocos2dx.lib), which no registry serves. It lays
 * out the engine frame (edit text and the GL surface view from onCreateView), lets the subclass add
 * to it, hands it to IJKVideoHelper and runs the work queued for the GL thread. There is no GL
 * renderer here: the game itself is the libgame.so stand-in.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    protected IJKVideoHelper mVideoHelper;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        Cocos2dxEditText editText = new Cocos2dxEditText(this);
        mFrameLayout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onCreateLayout(mGLSurfaceView, editText, mFrameLayout);
        mVideoHelper = new IJKVideoHelper(this, mFrameLayout);
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void onCreateLayout(Cocos2dxGLSurfaceView view, Cocos2dxEditText editText, FrameLayout layout) {
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
