/*
 * Covers the helpers: the image loaders built on Glide, the preference cache, the toast, the
 * loading dialog and the log file writer. Image loads finish off the main thread, so tests poll
 * with waitFor, which also drains the main looper where results are delivered. PrefsCache answers
 * from memory and writes through the IO executor, so tests queue a marker task with flushIo and
 * wait for it before reading SharedPreferences; that only proves a write landed if IO tasks run
 * one after another.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.BigCardActivity;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.executor.AsyncExecutor;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 1000 times with 5 ms sleeps, about five seconds, idling the main looper each
     * round so posted callbacks run; the final assertion fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Queues a no-op on the IO thread and blocks until it has run, so the work queued before it
     * has been reached.
     */
    static void flushIo() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncExecutor.execute(AsyncExecutor.ThreadMode.IO, done::countDown);
        done.await();
    }

    /** The picture Glide put into the view, past the cross-fade from the placeholder. */
    static Bitmap loaded(ImageView view) {
        Drawable d = view.getDrawable();
        // During the cross-fade, layer 1 holds the new picture and layer 0 the placeholder.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        // Null means nothing has been delivered yet, which is what the waitFor conditions check.
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Writes a w-by-h PNG to the cache dir with its left half in one color and its right half in
     * the other.
     */
    File picture(int w, int h, int left, int right) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Integer division splits the columns: for w=64, columns 0 to 31 take left.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, x < w / 2 ? left : right);
        File f = File.createTempFile("pic", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    ImageView view() {
        ImageView view = new ImageView(app);
        // Fixed 40x40 layout params give the loader a target size without a layout pass.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        return view;
    }

    @Test
    public void imageLoaderDrawsCircleRoundedAndBlurredPictures() throws Exception {
        ImageView circle = view();
        ImageLoader.loadCircleImage(circle, picture(60, 40, Color.BLUE, Color.BLUE).getPath(), app);
        waitFor(() -> loaded(circle) != null);
        // The 60x40 source comes out at 40 px wide; (1,1) lies outside the circle and is
        // transparent, while the center stays blue.
        assertEquals(40, loaded(circle).getWidth());
        assertEquals(0, Color.alpha(loaded(circle).getPixel(1, 1)));
        assertEquals(Color.BLUE, loaded(circle).getPixel(20, 20));

        ImageView blurred = view();
        // The two-color picture gives the blur something to mix, but only delivery is checked, not
        // the pixels.
        ImageLoader.loadBlurImage(app, picture(64, 64, Color.BLACK, Color.WHITE).getPath(), blurred);
        waitFor(() -> loaded(blurred) != null);

        ImageView missing = view();
        ArrayList<String> failed = new ArrayList<>();
        // A missing path with radius 4 should end in the fallback drawable; the list is filled on
        // failure, and waitFor watches it.
        ImageLoader.loadRoundedWithFallback(missing, "/no/such.png", 4, failed);
        waitFor(() -> !failed.isEmpty());
        assertEquals(R.drawable.img_default, shadowOf(missing.getDrawable()).getCreatedFromResId());
        // A failed load also disables the view.
        assertFalse(missing.isEnabled());
    }

    @Test
    public void loadImageReturnsItsOwnRatio() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(BigCardActivity.class).setup().get();
        ImageView view = new ImageView(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
        String wide = picture(60, 30, Color.RED, Color.RED).getPath();
        boolean[] done = {false};
        // The first load of a 60x30 picture reports completion through the callback, and after
        // that the picture is in memory.
        ImageLoader2.loadImage(activity, wide, view, () -> done[0] = true);
        waitFor(() -> done[0]);
        // in memory now, so handed over at once
        assertEquals(2f, ImageLoader2.loadImage(activity, wide, view, null), 0.01);
        // not loaded yet: not the wide picture's ratio
        assertEquals(1f, ImageLoader2.loadImage(activity, picture(30, 60, Color.RED, Color.RED).getPath(), view, null), 0.01);
    }

    @Test
    public void prefsCacheAnswersAtOnceAndWritesThroughTheIoThread() throws Exception {
        PrefsCache cache = PrefsCache.getInstance(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // putString returns true only when the stored value changes, so the second identical write
        // returns false.
        assertTrue(cache.putString("name", "ann"));
        assertFalse(cache.putString("name", "ann"));
        assertTrue(cache.putInt("count", 3));
        assertEquals(3, cache.getInt("count", 0));
        // Reading an int key as a long returns the default 7 instead of converting.
        assertEquals(7L, cache.getLong("count", 7L));
        flushIo();
        // The value reaches the default SharedPreferences only once the IO queue has drained.
        assertEquals("ann", prefs.getString("name", null));
        assertTrue(cache.remove("count"));
        flushIo();
        assertFalse(prefs.contains("count"));
        cache.clearAll();
        flushIo();
        // clearAll empties both the in-memory values and the backing preferences.
        assertNull(cache.getString("name", null));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void toastLoadingDialogAndLogFile() throws Exception {
        // Init with an empty config gives ToastUtil and LogUtil their context.
        ChatSdkManager.getInstance().init(app, new ChatSessionInfo(), "u1", app.getFilesDir() + "/img");
        ToastUtil.showToast("saved");
        // The toast uses a custom layout, so its text is read from the tv_content view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_content);
        assertEquals("saved", toast.getText().toString());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        LoadingDialog loading = LoadingDialog.showLoading(Robolectric.buildActivity(BigCardActivity.class).setup().get());
        loading.show();
        loading.setTitleText("wait");
        // The spinner is an AnimationDrawable that must be running once the dialog shows.
        assertTrue(((AnimationDrawable) ((ImageView) loading.findViewById(R.id.img)).getDrawable()).isRunning());
        assertEquals("wait", ((TextView) loading.findViewById(R.id.title)).getText().toString());
        loading.dismiss();
        assertFalse(loading.isShowing());

        LogUtil.writeLogFile(app, "boom");
        // Logs go into a "chat" folder under the files dir; one write must give exactly one file,
        // with the message after "response : ".
        File[] logs = new File(app.getFilesDir(), "chat").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("response : boom"));
    }
}
