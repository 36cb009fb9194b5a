/*
 * Stand-in for ijkplayer's IjkMediaPlayer: ijkplayer (a native FFmpeg-based player) is served by no
 * Maven registry. Playback is handed to android.media.MediaPlayer; library loading, profiling, log
 * level, options, frame dropping, speed and the statistics answer from this object's own state and
 * what MediaPlayer reports. Only the members IJKVideoHelper and BaseGameActivity call.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int IJK_LOG_DEBUG = Log.DEBUG;

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static boolean sLibrariesLoaded = false;
    private static String sProfiledLibrary = null;
    private static int sLogLevel = Log.INFO;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Map<String, Long> mOptions = new HashMap<String, Long>();
    private float mSpeed = 1.0f;
    private int mDropCount = 0;
    private int mBufferedPercent = 0;
    private long mSourceBytes = 0;
    private boolean mReleased = false;

    public IjkMediaPlayer() {
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferedPercent = percent;
            }
        });
    }

    // Playback is MediaPlayer's, so there is no native library to load: the request is recorded once.
    public static synchronized void loadLibrariesOnce(Object libLoader) {
        if (!sLibrariesLoaded) {
            sLibrariesLoaded = true;
            debug("libraries loaded: playback by android.media.MediaPlayer");
        }
    }

    /**
     * This only records the name, while ijkplayer begins native profiling of that library.
     */
    public static void native_profileBegin(String libName) {
        sProfiledLibrary = libName;
        debug("profile begin " + sProfiledLibrary);
    }

    public static void native_setLogLevel(int level) {
        // This sets only this class's debug filter, while ijkplayer sets the native log level.
        sLogLevel = level;
    }

    private static void debug(String msg) {
        if (sLogLevel <= IJK_LOG_DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public void setOption(int category, String name, long value) {
        // Options are only recorded here, while ijkplayer passes them to its native player.
        mOptions.put(category + ":" + name, value);
        debug("option " + category + " " + name + "=" + value);
    }

    private long getOption(int category, String name, long absent) {
        Long value = mOptions.get(category + ":" + name);
        return value == null ? absent : value;
    }

    public void StartDrop(int count) {
        mDropCount = count;
        debug("drop from " + mDropCount);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
        File file = new File(path);
        mSourceBytes = file.isFile() ? file.length() : 0;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mPlayer.start();
        if (mSpeed != 1.0f) {
            applySpeed();
        }
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mReleased = true;
        mPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        // Cut to int for MediaPlayer, while ijkplayer seeks with the full long.
        mPlayer.seekTo((int) msec);
    }

    @Override
    public long getDuration() {
        return mReleased ? 0 : mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mReleased ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    // A speed set before start is applied when playback starts.
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (!mReleased && mPlayer.isPlaying()) {
            applySpeed();
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    private void applySpeed() {
        mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
    }

    // Milliseconds buffered ahead of the position, from MediaPlayer's buffering updates.
    public long getVideoCachedDuration() {
        return Math.max(0, getDuration() * mBufferedPercent / 100 - getCurrentPosition());
    }

    // The source's bytes for the cached duration; 0 for a stream, whose length is not known.
    public long getVideoCachedBytes() {
        long duration = getDuration();
        return duration > 0 ? mSourceBytes * getVideoCachedDuration() / duration : 0;
    }

    // One packet per frame over the cached duration.
    public long getVideoCachedPackets() {
        return (long) (getVideoCachedDuration() * getVideoOutputFramesPerSecond() / 1000);
    }

    // Pictures ready to show: the cached packets, at most the video-pictq-size option.
    public long getPicPackets() {
        return Math.min(getVideoCachedPackets(),
                getOption(OPT_CATEGORY_PLAYER, "video-pictq-size", Long.MAX_VALUE));
    }

    // MediaPlayer does the reading and reports no byte counts, so no network speed is known.
    public long getTcpSpeed() {
        return 0;
    }

    public float getVideoOutputFramesPerSecond() {
        return framesPerSecond(false);
    }

    public float getVideoDecodeFramesPerSecond() {
        return framesPerSecond(true);
    }

    // From MediaPlayer's metrics: frames shown (and, decoded, also those dropped) per playing second.
    private float framesPerSecond(boolean withDropped) {
        PersistableBundle metrics = mReleased ? null : mPlayer.getMetrics();
        if (metrics == null) {
            return 0;
        }
        long playingMs = metrics.getLong(MediaPlayer.MetricsConstants.PLAYING);
        if (playingMs <= 0) {
            return 0;
        }
        long frames = metrics.getLong(MediaPlayer.MetricsConstants.FRAMES)
                + (withDropped ? metrics.getLong(MediaPlayer.MetricsConstants.FRAMES_DROPPED) : 0);
        return frames * 1000.0f / playingMs;
    }
}
