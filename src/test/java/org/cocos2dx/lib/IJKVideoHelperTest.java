/*
 * Plays video through IJKVideoHelper's static API inside the game activity, launched as on a
 * device, with Robolectric's ShadowMediaPlayer as the player. Each test launches the activity and
 * describes the media it will play. It then calls a helper entry point and emits the surface size
 * change that makes the helper create and start a player. The newest player is read from a create
 * listener, and the native calls the helper makes are recorded by NativeCalls and checked as
 * strings.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import libgame.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class IJKVideoHelperTest {
    private static final String URL = "http://127.0.0.1:8080/live.flv";
    /**
     * Holds every MediaPlayer created during the test, oldest first; the create listener set in
     * startGame fills it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        // Zeroes the screen size and offsets so each test starts from the same layout state;
        // videoViewFillsWideAndTallScreens sets its own sizes.
        IJKVideoHelper.screenWidth = IJKVideoHelper.screenHeight = 0;
        IJKVideoHelper.mTeft = IJKVideoHelper.mTop = 0;
        // a fresh process: the game sets up only its first instance
        Field instance = Class.forName("com.callenia.main.BaseGameActivity").getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static instance field so the activity built below runs its first-instance
        // setup again.
        instance.set(null, null);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        Application app = RuntimeEnvironment.getApplication();
        // Finds the manifest's launcher activity through the package manager, so the test never
        // names the game's activity class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; the Activity is kept for
        // its assets and cache directory.
        activity = Robolectric.buildActivity(c, launch).setup().get();
        // Drops the native calls made while the game started, so assertions see only those the
        // test causes.
        NativeCalls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void describe(String source, int duration) {
        // The duration is in milliseconds. ShadowMediaPlayer needs a description of each source it
        // is given before it can play it.
        MediaInfo info = new MediaInfo(duration, 0);
        // the first frame is drawn 1 ms into the video
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    // The display system tells the new surface its size; the helper then builds and starts a player.
    private MediaPlayer surfaceChanged() {
        idle();
        SurfaceView view = IJKVideoHelper.mtextureview;
        // Emits the size change the display system would send once the view's surface exists:
        // 1280x720 in RGBA_8888.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        // Idling again lets the player the helper builds be prepared and started before it is
        // returned.
        idle();
        // The newest player is the one made for this surface; earlier ones belong to previous
        // views.
        return players.get(players.size() - 1);
    }

    private static FrameLayout.LayoutParams params() {
        return (FrameLayout.LayoutParams) IJKVideoHelper.mtextureview.getLayoutParams();
    }

    @Test
    public void setVideoPathPlaysStreamOnSurfaceAndReportsFirstFrame() {
        describe(URL, 60000);
        IJKVideoHelper.SetVideoPath(URL);
        MediaPlayer mp = surfaceChanged();
        // Advances the clock by the 1 ms at which describe scheduled the rendering-start info, so
        // the helper reports the first frame to native code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(IJKVideoHelper.mtextureview.isAttachedToWindow());
        assertEquals(DataSource.toDataSource(URL), shadowOf(mp).getDataSource());
        assertEquals(State.STARTED, shadowOf(mp).getState());
        assertTrue(NativeCalls.all().contains("RendingStart 1 null"));
    }

    @Test
    public void setCGVideoPathCopiesBareNameFromAssetsAndPlaysIt() throws Exception {
        File copy = new File(Environment.getExternalStorageDirectory(), "cg.mp4");
        // Removing any earlier copy makes the helper copy the asset afresh, which the byte
        // comparison below then checks.
        copy.delete();
        describe(copy.getAbsolutePath(), 1000);
        IJKVideoHelper.SetCGVideoPath("cg.mp4");
        MediaPlayer mp = surfaceChanged();
        try (InputStream in = activity.getAssets().open("cg.mp4")) {
            byte[] asset = new byte[in.available()];
            in.read(asset);
            // The copy on external storage must match the asset byte for byte.
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        }
        // The player plays the copy's absolute path, not the bare name.
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(mp).getDataSource());
        assertEquals(State.STARTED, shadowOf(mp).getState());
    }

    @Test
    public void frameControlsAndRemoveDriveTheViewAndPlayer() {
        describe(URL, 60000);
        IJKVideoHelper.SetVideoPath(URL);
        MediaPlayer mp = surfaceChanged();
        SurfaceView view = IJKVideoHelper.mtextureview;

        IJKVideoHelper.JNI_SetFrame(10.9f, 20f, 640f, 360f);
        idle();
        // 10.9 becomes 10, so frame values are truncated toward zero when applied as margins.
        assertEquals(10, params().leftMargin);
        assertEquals(20, params().topMargin);
        assertEquals(640, params().width);
        assertEquals(360, params().height);

        // The duration comes from the described media, in milliseconds.
        assertEquals(60000f, IJKVideoHelper.GetDuration(), 0);
        IJKVideoHelper.SeekVideo(500);
        idle();
        // 500 thousandths of 60000 ms is 30000 ms.
        assertEquals(30000f, IJKVideoHelper.GetCurrentPostion(), 0);
        IJKVideoHelper.PauseVideo();
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        IJKVideoHelper.ReStart();
        idle();
        assertEquals(State.STARTED, shadowOf(mp).getState());
        IJKVideoHelper.ChangeSpeed(1.5f);
        assertEquals(1.5f, IJKVideoHelper.GetSpeed(), 0);

        // Replaying builds a new view and player for the same URL; the next surface change starts
        // it.
        IJKVideoHelper.RePlayOnline();
        MediaPlayer again = surfaceChanged();
        // The earlier view is detached and replaced.
        assertNull(view.getParent());
        assertNotSame(view, IJKVideoHelper.mtextureview);
        assertEquals(DataSource.toDataSource(URL), shadowOf(again).getDataSource());
        assertEquals(State.STARTED, shadowOf(again).getState());

        view = IJKVideoHelper.mtextureview;
        IJKVideoHelper.JNI_RemoveView();
        idle();
        assertNull(view.getParent());
        // Removing the view also releases the player, which ShadowMediaPlayer reports as END.
        assertEquals(State.END, shadowOf(again).getState());
        // a released player throws, as on a device: later controls must no longer reach it
        shadowOf(again).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        // Neither call may throw. There is no assertion after them, so an exception here is the
        // failure.
        IJKVideoHelper.SeekVideo(500);
        IJKVideoHelper.ReStart();
        idle();
    }

    // Fills the screen at 1280x720 proportions, the overflow cropped evenly on both sides.
    @Test
    public void videoViewFillsWideAndTallScreens() {
        IJKVideoHelper.screenWidth = 2400;
        IJKVideoHelper.screenHeight = 1080;
        IJKVideoHelper.createVideoWidget();
        idle();
        // Wide screen: the scale is 2400/1280 = 1.875, so the height is 720 × 1.875 = 1350. The
        // 270 px of overflow is split evenly, giving a top margin of -135.
        assertEquals(2400, params().width);
        assertEquals(1350, params().height);
        assertEquals(0, params().leftMargin);
        assertEquals(-135, params().topMargin);

        IJKVideoHelper.screenWidth = 1080;
        IJKVideoHelper.screenHeight = 2400;
        IJKVideoHelper.createVideoWidget();
        idle();
        // Tall screen: the scale is 2400/720 ≈ 3.33, so the width is 1280 × 3.33 = 4266 after
        // truncation. Then (4266 − 1080) / 2 = 1593 px is cropped on each side, hence -1593.
        assertEquals(4266, params().width);
        assertEquals(2400, params().height);
        assertEquals(-1593, params().leftMargin);
        assertEquals(0, params().topMargin);
    }

    // Thousandths of the duration, in long arithmetic: a 50-minute video seeks past int overflow.
    @Test
    public void seekIsThousandthsOfDuration() {
        describe(URL, 3000000);
        IJKVideoHelper.SetVideoPath(URL);
        surfaceChanged();
        IJKVideoHelper.SeekVideo(999);
        idle();
        // 3000000 × 999 = 2,997,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647). Only a
        // long product gives 2997000 ms after dividing by 1000.
        assertEquals(2997000f, IJKVideoHelper.GetCurrentPostion(), 0);
    }

    // A path with '/' plays as given, a URL streams, an existing copy of a bare name is kept.
    @Test
    public void cgPathKinds() throws Exception {
        File given = new File(activity.getCacheDir(), "intro.mp4");
        // The file's content does not matter; it only has to exist at an absolute path, which
        // contains '/'.
        Files.write(given.toPath(), new byte[] {1});
        describe(given.getAbsolutePath(), 1000);
        IJKVideoHelper.SetCGVideoPath(given.getAbsolutePath());
        // A path containing '/' is played as given, without copying.
        assertEquals(DataSource.toDataSource(given.getAbsolutePath()), shadowOf(surfaceChanged()).getDataSource());

        describe(URL, 1000);
        IJKVideoHelper.SetCGVideoPath(URL);
        assertEquals(DataSource.toDataSource(URL), shadowOf(surfaceChanged()).getDataSource());

        File copy = new File(Environment.getExternalStorageDirectory(), "cg.mp4");
        // The copy already present holds the single byte 2, unlike the asset.
        Files.write(copy.toPath(), new byte[] {2});
        IJKVideoHelper.SetCGVideoPath("cg.mp4");
        // Still holding 2 shows that the existing copy was not overwritten from assets.
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(copy.toPath()));
    }
}
