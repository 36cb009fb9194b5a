/*
 * Plays one video in a SurfaceView placed over a Cocos2d-x activity's FrameLayout using an
 * IjkMediaPlayer, with static entry points for control and statistics and a native RendingStart
 * call when the first frame renders. The path setters store either a network URL in mPath or a
 * local File (copied from assets when needed), then post VideoTaskCreate to VideoHandler, which
 * builds a cover-scaled SurfaceView. When that surface reports a change, load() creates a fresh
 * player, binds the source and surface, and starts playback once asynchronous preparation ends.
 * All state lives in static fields, so the constructor must run before any method that posts to
 * mVideoHandler or reads selfObj.
 */
package org.cocos2dx.lib;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledExecutorService;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IJKVideoHelper {
    public static File file;
    public static FileDescriptor fd;
    /**
     * Set to the most recently constructed helper; the static getters reach the player through it
     * and return 0 while it is null.
     */
    public static IJKVideoHelper selfObj = null;

    // 容器
    private static FrameLayout mLayout = null;
    private static Cocos2dxActivity mActivity = null;
    /**
     * Created in the constructor with Handler's no-argument form, so messages run on the looper of
     * the thread that built the helper.
     */
    static VideoHandler mVideoHandler = null;
    /**
     * The SurfaceView the player draws into; each create message replaces it with a new view, and
     * removal reads this field.
     */
    public static SurfaceView mtextureview;

    /**
     * Holds a network URL or a path; load() falls back to the File in file only when this is null.
     */
    public static String mPath = "";
    public static int mWidth = 720;
    public static int mHeight = 500;
    public static int mTeft = 0;
    public static int mTop = 0;
    /**
     * The bare name or path given to SetCGVideoPath for local media; copyFile() uses it as both
     * the asset name and the target file name.
     */
    public static String mUrl = null;
    /**
     * Non-zero values override the measured display size in _createVideoView; 0 means use the real
     * display metrics.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int iCount = 0;
    public static int iTcpSum = 0;
    public static int iTcpAeg = 0;

    private static IMediaPlayer mMediaPlayer = null;
    private static IjkMediaPlayer mIjkMediaPlayer = null;

    private static int videoTag = 0;

    /**
     * VideoHandler acts only on VideoTaskCreate, onlineReplay and restart; other codes reach its
     * default branch and do nothing.
     */
    private static final int VideoTaskCreate = 0;
    private static final int VideoTaskRemove = 1;
    private static final int VideoTaskSetSource = 2;
    private static final int VideoTaskSetRect = 3;
    private static final int VideoTaskStart = 4;
    private static final int VideoTaskPause = 5;
    private static final int onlineReplay = 6;
    private static final int PlayCG = 7;
    private static final int restart = 8;

    private class VideoEventRunnable implements Runnable {
        private int mVideoTag;
        private int mVideoEvent;

        public VideoEventRunnable(int tag, int cmd) {
            this.mVideoTag = tag;
            this.mVideoEvent = cmd;
        }

        public void run() {

        }
    }

    public static native void RendingStart(int i);

    public static ScheduledExecutorService service = null;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Forwards each info event to mOnInfoListener when one is set, then logs it; the first video
     * render calls RendingStart(1). Returning true marks every event as handled.
     */
    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, arg1, arg2);
            }
            switch (arg1) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    System.out.println("====第一次视频渲染前的回调");
                    Log.d("ContentValues", "MEDIA_INFO_VIDEO_RENDERING_START:");
                    RendingStart(1);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d("ContentValues", "MEDIA_INFO_BUFFERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d("ContentValues", "MEDIA_INFO_BUFFERING_END:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    Log.d("ContentValues", "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    Log.d("ContentValues", "MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d("ContentValues", "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d("ContentValues", "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    Log.d("ContentValues", "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d("ContentValues", "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    Log.d("ContentValues", "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    Log.d("ContentValues", "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d("ContentValues", "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Package-private; stores the activity and container in static fields and makes this instance
     * the one the static methods and VideoHandler use.
     */
    IJKVideoHelper(Cocos2dxActivity activity, FrameLayout container) {
        super();
        mActivity = activity;
        mLayout = container;
        mLayout.setFocusable(true);
        mVideoHandler = new VideoHandler(this);
        selfObj = this;
    }

    /**
     * Any path containing "http" (which also covers "https") is played as a stream. For anything
     * else mPath is cleared so load() reads file: a path with a slash is used as is, while a bare
     * name is looked up under external storage and, if missing there, copied from assets first.
     * For example "intro.mp4" becomes <external storage>/intro.mp4.
     */
    public static void SetCGVideoPath(String mp4Path) {

        System.out.println("play url====" + mp4Path);

        if (mp4Path.contains("https") || mp4Path.contains("http")) {

            mPath = mp4Path;
        } else {
            mPath = null;
            mUrl = mp4Path;
            if (mp4Path.contains("/")) {
                file = new File(mp4Path);
            } else {
                file = new File(Environment.getExternalStorageDirectory() + "/" + mp4Path);
            }
            if (!file.exists()) {
                if (!mp4Path.contains("/")) {
                    copyFile();
                }
                System.out.println("==========file文件不存在===" + file);
            } else {
                System.out.println("==========file文件存在===" + file);
            }
        }

        // Always posts a new view, even when the local file is still missing after the copy
        // attempt.
        createVideoWidget();
    }

    /**
     * Unlike SetCGVideoPath, the value is stored as given with no URL check, so load() passes it
     * straight to setDataSource.
     */
    public static void SetVideoPath(String mp4Path) {
        System.out.println("==========444444444" + mp4Path);
        mPath = mp4Path;
        createVideoWidget();
        System.out.println("==========3333333" + mp4Path);

    }

    public static float GetDuration() {
        if (selfObj != null && selfObj.getmMediaPlayer() != null) {
            return selfObj.getmMediaPlayer().getDuration();
        }
        return 0;
    }

    public static float GetCurrentPostion() {
        if (selfObj != null && selfObj.getmMediaPlayer() != null) {
            return selfObj.getmMediaPlayer().getCurrentPosition();
        }
        return 0;
    }

    public static void SeekVideo(int time) {
        if (selfObj != null && selfObj.getmMediaPlayer() != null) {
            // time is a fraction of the whole in thousandths: with a 60000 duration and time 500
            // the target is 60000 * 500 / 1000 = 30000. The product is computed in long so large
            // durations don't overflow int.
            selfObj.getmMediaPlayer().seekTo(((long) GetDuration() * (long) time) / 1000);
        }
    }

    public static void PauseVideo() {
        if (selfObj != null && selfObj.getmMediaPlayer() != null) {
            selfObj.getmMediaPlayer().pause();
        }
    }

    /**
     * Requires the constructor to have run, since mVideoHandler is dereferenced without a check;
     * both this and ReStart post work to the handler's thread.
     */
    public static void RePlayOnline() {
        Message msg = new Message();
        msg.what = onlineReplay;
        mVideoHandler.sendMessage(msg);
    }

    public static void ReStart() {
        Message msg = new Message();
        msg.what = restart;
        mVideoHandler.sendMessage(msg);
    }

    /**
     * Drops the current view and reruns SetVideoPath with the same mPath; the new surface triggers
     * load(), whose createPlayer() releases the old player.
     */
    private void onlineReplay() {
        String mp4Path = mPath;
        if (mtextureview != null) {
            mLayout.removeView(mtextureview);
        }
        SetVideoPath(mp4Path);
    }

    public static void StartDrop(int count) {
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.StartDrop(count);
        }
    }

    /**
     * View and player teardown are posted to the main looper because Android views may only be
     * changed on the UI thread; the player is stopped and detached from the display before
     * release.
     */
    public static void JNI_RemoveView() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                System.out.println("====IJK REMOVE");
                mLayout.removeView(mtextureview);
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.setDisplay(null);
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mIjkMediaPlayer = null;
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Coordinates are truncated toward zero, e.g. 10.9 becomes 10. The values are always stored
     * for later views, but a layout is applied only when a view already exists.
     */
    public static void JNI_SetFrame(float iLeft, float iTop, float iWidth,
                                    float iHeight) {

        mWidth = Float.valueOf(iWidth).intValue();
        mHeight = Float.valueOf(iHeight).intValue();
        mTeft = Float.valueOf(iLeft).intValue();
        mTop = Float.valueOf(iTop).intValue();

        System.out.println("======iLeft=" + Float.valueOf(iLeft).intValue() +
                "==iTop=" + Float.valueOf(iTop).intValue() + "==mWidth=" + mWidth + "==iHeight=" + iHeight);

        // Built on the caller's thread and captured as final so the posted runnable applies it on
        // the main thread.
        final FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                mWidth, mHeight);

        if (mtextureview != null) {

            lParams.setMargins(mTeft, mTop, 0, 0);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    System.out.println("====IJK HANDLER");
                    mtextureview.setLayoutParams(lParams);
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    /**
     * Each surfaceChanged call reloads through load(), which creates a new player and releases the
     * previous one; creation and destruction of the surface do nothing here.
     */
    private class LmnSurfaceCallback implements SurfaceHolder.Callback {
        public LmnSurfaceCallback() {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            load();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Scales a 1280x720 frame to cover the screen, centring the overflow with a negative margin.
     * On 2340x1080, rtl_width is 1.828125, so the height becomes (int)1316.25 = 1316 and the top
     * margin -(1316-1080)/2 = -118. On 1280x1024, rtl_height*1280 is 1820.4, so the width is 1820
     * and the left margin -(1820-1280)/2 = -270.
     */
    private void _createVideoView(int tag) {
        // 全屏播放
        System.out.println("==========666666");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int widthPixels = 0;
        int heightPixels = 0;
        try {
            // getRealMetrics is called reflectively; if it throws, both sizes stay 0 unless
            // screenWidth or screenHeight supply them.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            widthPixels = displayMetrics.widthPixels;
            heightPixels = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (screenWidth != 0) {
            widthPixels = screenWidth;
        }
        if (screenHeight != 0) {
            heightPixels = screenHeight;
        }

        float rtl_width = widthPixels / 1280.0f;
        float rtl_height = heightPixels / 720.0f;

        System.out.println("==========666666   " + widthPixels + "   " + heightPixels
                + "  " + rtl_width + "  " + rtl_height);

        FrameLayout.LayoutParams lParams;

        // True when the screen is no wider than 16:9, so the height is matched and the width
        // overflows; otherwise the width is matched and the height overflows.
        if (rtl_height * 1280.0f >= widthPixels) {
            lParams = new FrameLayout.LayoutParams(
                    (int) (rtl_height * 1280.0f), heightPixels);
            lParams.setMargins(-((int) (rtl_height * 1280) - widthPixels) / 2,
                    mTop, 0, 0);
        } else {
            lParams = new FrameLayout.LayoutParams(widthPixels,
                    (int) (720.0f * rtl_width));
            lParams.setMargins(mTeft,
                    -((int) (720.0f * rtl_width) - heightPixels) / 2, 0, 0);
        }

        mtextureview = new SurfaceView(mActivity);

        mtextureview.getHolder().addCallback(new LmnSurfaceCallback());

        mtextureview.setLayoutParams(lParams);
        // Keeps the surface below the window, so the activity's own content can draw over the
        // video.
        mtextureview.setZOrderOnTop(false);

        // Adding the view creates its surface, whose change callback starts loading.
        mLayout.addView(mtextureview);
    }

    public static void ChangeSpeed(float Speed) {
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.setSpeed(Speed);
        }
    }

    public static float GetSpeed() {
        if (mIjkMediaPlayer != null) {
            return mIjkMediaPlayer.getSpeed();
        }
        return 0.0f;
    }

    public static int getDQLen() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getPicPackets();
        }
        return 0;
    }

    public static int getPrepareDuration() {
        return 0;
    }

    public static int GetTimeStamp() {
        return 0;
    }

    public static int getFVFLatency() {
        return 0;
    }

    public static int getVideoCachDuration() {
        int duration = 0;
        if (mIjkMediaPlayer != null) {
            System.out.println("++++++++++++++++++++++++   1111111111111111");
            duration = (int) mIjkMediaPlayer.getVideoCachedDuration();
        }
        return duration;
    }

    public static int getVideoCachPackets() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getVideoCachedPackets();
        }
        return 0;
    }

    public static int getVideoCachSize() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getVideoCachedBytes();
        }
        return 0;
    }

    public static int getTcpSpeed() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getTcpSpeed();
        }
        return 0;
    }

    public static int getTcpSpeedAeg() {
        return iTcpAeg;
    }

    /**
     * The frame rate is cast to int before being returned as float, so 29.97 is reported as 29.0;
     * getVDecodeFPS does the same.
     */
    public static float getDrawFPS() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getVideoOutputFramesPerSecond();
        }
        return 0;
    }

    public static float getVDecodeFPS() {
        if (mIjkMediaPlayer != null) {
            return (int) mIjkMediaPlayer.getVideoDecodeFramesPerSecond();
        }
        return 0;
    }

    /**
     * Copies the asset named by mUrl to the external storage root in 1024-byte chunks, which is
     * the same path SetCGVideoPath built for a bare name. Any failure is only logged.
     */
    public static void copyFile() {
        AssetManager assetManager = mActivity.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(mUrl);

            String path = Environment.getExternalStorageDirectory() + "/" + mUrl;

            out = new FileOutputStream(path);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    private IMediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Releases any existing player first, so only one native player is held at a time. Both fields
     * point to the same object: mMediaPlayer for the generic interface, mIjkMediaPlayer for the
     * IjkMediaPlayer-only speed and cache statistics.
     */
    private void createPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        //开启日志
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);

        // Probing is limited to 15 * 1024 bytes and a 5000 analyze duration, which shortens
        // startup for streams.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 5000);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 15 * 1024);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);

        // Player options turn off packet buffering, infinite buffering, MediaCodec decoding and
        // frame dropping, keep a three-picture queue, and cap cached duration at 5000.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 3);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 1000 * 5);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
        mMediaPlayer = ijkMediaPlayer;
        mIjkMediaPlayer = ijkMediaPlayer;
        mMediaPlayer.setOnInfoListener(mInfoListener);
    }

    private void load() {
        createPlayer();
        try {
            // An IOException from setDataSource is printed and ignored, so preparation is still
            // attempted.
            if (mPath != null) {
                System.out.println("==========888888888888");
                mMediaPlayer.setDataSource(mPath);
            } else {
                mMediaPlayer.setDataSource(file.getAbsolutePath());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setDisplay(mtextureview.getHolder());
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync returns at once; playback starts only in this callback, once preparation is
        // complete.
        mMediaPlayer
                .setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer mp) {
                        mMediaPlayer.start();
                    }
                });
        mMediaPlayer.prepareAsync();
        System.out.println("==========9999999999");
    }

    /**
     * Returns the tag used for this request and then increments the counter, so successive calls
     * return 0, 1, 2 and so on.
     */
    public static int createVideoWidget() {
        System.out.println("==========5555555");
        Message msg = new Message();
        msg.what = VideoTaskCreate;
        msg.arg1 = videoTag;

        mVideoHandler.sendMessage(msg);
        return videoTag++;
    }

    private void Start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * Keeps the helper through a WeakReference so a queued message does not keep it alive; each
     * branch assumes it is still reachable.
     */
    static class VideoHandler extends Handler {
        WeakReference<IJKVideoHelper> mReference;

        VideoHandler(IJKVideoHelper ac) {
            mReference = new WeakReference<IJKVideoHelper>(ac);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println("=======msg.what===" + msg.what);
            switch (msg.what) {
                case VideoTaskCreate:
                    mReference.get()._createVideoView(msg.arg1);
                    break;
                case onlineReplay:
                    mReference.get().onlineReplay();
                case restart:
                    mReference.get().Start();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
