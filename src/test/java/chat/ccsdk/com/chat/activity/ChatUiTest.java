/*
 * Drives the open chat screen under Robolectric to check several features: asking for picture
 * permissions, compressing or copying album and camera pictures into the image folder, the
 * full-size picture viewer, the emoji popup and the back key, long-press copy, and payment cards
 * that open their big view only while online. Before each test, open() resets FileProvider's
 * cache, initialises the SDK with the image folder, opens a chat for a team name unique to that
 * test and builds the screen from the intent the SDK started. Helpers take the system's part:
 * answer() replies to a permission request, pickFromAlbum() returns a picked file, and idle() and
 * waitFor() run the main looper until background work has reached the list. rows() and row() read
 * the adapter's items and bound views, so they show posted updates only after the looper has run.
 */
package chat.ccsdk.com.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valririx.chatshell.stub.ChatServer;
import com.vanniktech.emoji.EmojiPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import chat.ChatMessages.Message.ContentType;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.adapter.ChatAdapter;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

/** The picture, viewer, emoji, copy and payment card jobs on the open chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatUiTest {

    /**
     * JUnit builds a new instance for each test method, and the initialiser of team increments
     * this shared counter, so each test gets its own team name ("ui-1", "ui-2", ...).
     */
    static int teams;
    final Application app = RuntimeEnvironment.getApplication();
    final String team = "ui-" + ++teams;
    /**
     * Passed to init as the image path. The picture tests assert that copied or compressed files
     * land directly in this folder.
     */
    final File imageDir = new File(app.getFilesDir(), "chat_images");
    YsServiceActivity activity;

    @Before
    public void open() {
        // each test has its own data folder, and FileProvider keeps the roots of the first it saw
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // init must run before openChat. openChat starts the screen through the application, and
        // the next line takes that started intent to build the activity.
        ChatSdkManager.getInstance().init(app, new ChatSessionInfo(), "user", imageDir.getPath());
        ChatSdkManager.getInstance().openChat(app, team, "Ann", null, null);
        // setup() runs create, start, resume and visible. The idle() that follows runs whatever
        // those steps posted.
        activity = Robolectric.buildActivity(YsServiceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
    }

    /**
     * Runs every task queued on the main looper. Work posted from other threads runs only when
     * this is called again.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 1000 times with a 5 ms sleep (about 5 seconds), running the looper each time
     * so results from background threads can post back. It fails the test if the condition still
     * does not hold at the end.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs the looper after the click so handlers the click posted have run before any assertion.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The adapter's items can be null before the first list arrives. Returning an empty list keeps
     * size() checks valid.
     */
    List<ChatItem> rows() {
        List<ChatItem> items = ((ChatAdapter) ((RecyclerView) activity.findViewById(R.id.rv_msg)).getAdapter()).items;
        return items == null ? Collections.<ChatItem>emptyList() : items;
    }

    /**
     * Idles first so the list has laid out. findViewHolderForAdapterPosition gives null for a
     * position with no bound holder, so callers ask only for rows on screen.
     */
    View row(int i) {
        idle();
        return ((RecyclerView) activity.findViewById(R.id.rv_msg)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The person's answer to the system's permission dialog. */
    void answer(boolean grant, boolean askAgain) {
        // The permission request arrives as a started-for-result intent that carries the requested
        // names under the platform's extra key. The reply is built with the same keys.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same result. askAgain sets
        // shouldShowRequestPermissionRationale, which the first test uses to tell a plain denial
        // (a toast) from a final one (an alert dialog).
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], askAgain);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /**
     * With these granted in advance, the picture and camera buttons go straight to the picker or
     * camera, with no request to answer.
     */
    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A PNG of random (large file) or plain (small file) pixels. */
    File picture(int size, boolean noisy) throws IOException {
        // Seeding with size makes each picture the same on every run. Random opaque pixels (alpha
        // forced by OR with 0xff000000) compress poorly as PNG, so 800×800 noisy gives a large
        // file, while one flat colour at 400×400 gives a small one.
        Random random = new Random(size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) pixels[i] = noisy ? random.nextInt() | 0xff000000 : 0xff3366cc;
        // Written to the cache folder, not the image folder, so a copy made by the app can be told
        // apart from its source.
        File f = File.createTempFile("pic", ".png", app.getCacheDir());
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Picks the file in the album, handed back as the system picker does. */
    void pickFromAlbum(File file) {
        // Needs permissions already granted. Otherwise the next started-for-result intent is the
        // permission request, and the GET_CONTENT check fails.
        click(R.id.iv_picture);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The content URI uses the authority package name + ".fileprovider". The app's folders
        // change with each test, which is why open() clears the provider's cached roots.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    ImageView picView(int i) {
        return row(i).findViewById(R.id.miv_pic);
    }

    @Test
    public void picturesAreAskedForThenCompressedOrCopiedIntoTheImageFolder() throws Exception {
        click(R.id.iv_im_more);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_more).getVisibility());
        click(R.id.iv_picture);
        // The album request is denied with the rationale still allowed, which gives a toast. The
        // camera request is then denied without it, which gives the refusal dialog.
        answer(false, true);
        assertEquals(app.getString(R.string.permission_request_denied), ShadowToast.getTextOfLatestToast());
        click(R.id.iv_take_picture);
        answer(false, false);
        assertEquals(app.getString(R.string.permission_refused), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        grant();
        File big = picture(800, true);
        pickFromAlbum(big);
        // The large picture is processed in the background, so the test waits for its row. The
        // saved file must sit in the image folder and be smaller than the source, which shows it
        // was compressed.
        waitFor(() -> rows().size() == 1);
        File compressed = new File(rows().get(0).item.getMediaLocalPath());
        assertEquals(imageDir, compressed.getParentFile());
        assertTrue(compressed.length() < big.length());
        // The thumbnail also loads asynchronously, so the test waits until the image view has a
        // drawable.
        waitFor(() -> picView(0).getDrawable() != null);

        click(R.id.iv_take_picture);
        // The capture intent carries the output URI in EXTRA_OUTPUT. The test writes the small
        // picture's bytes there, as a camera would, and returns RESULT_OK with no data intent.
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        File small = picture(400, false);
        try (OutputStream camera = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            camera.write(java.nio.file.Files.readAllBytes(small.toPath()));
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        idle();
        // The camera picture is row 1, after the album picture. An equal length shows the small
        // file was copied without recompressing.
        File copied = new File(rows().get(1).item.getMediaLocalPath());
        assertEquals(imageDir, copied.getParentFile());
        assertEquals(small.length(), copied.length());
    }

    @Test
    public void aSmallAlbumPictureIsCopiedIntoTheImageFolderUnderItsExtension() throws Exception {
        grant();
        // 400×400 plain is the small case, so the file is copied, and its name must keep the
        // source's .png extension.
        pickFromAlbum(picture(400, false));
        File copied = new File(rows().get(0).item.getMediaLocalPath());
        assertEquals(imageDir, copied.getParentFile());
        assertTrue(copied.getName(), copied.getName().endsWith(".png"));
    }

    @Test
    public void anAgentPictureShowsAndOpensTheViewerOnIt() throws Exception {
        // The agent's image message carries a local file path, so the incoming picture view
        // (miv_FromPic) can load it directly.
        String path = picture(400, false).getPath();
        ChatServer.agentMessage(team, ContentType.IMAGE, path);
        ImageView pic = row(0).findViewById(R.id.miv_FromPic);
        waitFor(() -> pic.getDrawable() != null);
        assertTrue(pic.isEnabled());
        pic.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowBigPicActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the list of picture paths and the index of the tapped one. With a single
        // picture, that is [path] and index 0.
        assertEquals(Collections.singletonList(path), viewer.getStringArrayListExtra("paths"));
        assertEquals(0, viewer.getIntExtra("index", -1));
    }

    @Test
    public void aTappedPictureOpensTheViewerOnTheLocalPictures() throws Exception {
        grant();
        pickFromAlbum(picture(400, false));
        pickFromAlbum(picture(500, false));
        // Both pictures must have loaded before the tap, since the viewer is opened from a loaded
        // picture view.
        waitFor(() -> picView(0).getDrawable() != null && picView(1).getDrawable() != null);
        picView(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowBigPicActivity.class.getName(), viewer.getComponent().getClassName());
        // The paths follow list order (row 0, row 1). The tapped row is 1, and building the viewer
        // below checks that its pager starts at index 1.
        assertEquals(Arrays.asList(rows().get(0).item.getMediaLocalPath(), rows().get(1).item.getMediaLocalPath()),
                viewer.getStringArrayListExtra("paths"));
        ShowBigPicActivity big = Robolectric.buildActivity(ShowBigPicActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) big.findViewById(R.id.vp_pic)).getCurrentItem());
    }

    @Test
    public void theEmojiButtonTogglesThePopupAndBackClosesItFirst() throws Exception {
        ImageView button = activity.findViewById(R.id.btn_im_emoji);
        click(R.id.btn_im_emoji);
        // the keyboard, already up, answers the popup's request to show it
        Field receiver = EmojiPopup.class.getDeclaredField("emojiResultReceiver");
        receiver.setAccessible(true);
        ((ResultReceiver) receiver.get(activity.emojiPopup)).send(0, null);
        idle();
        assertTrue(activity.emojiPopup.isShowing());
        // While the popup is open, the button shows the keyboard icon. The first back press only
        // closes the popup and restores the emoji icon, and only the second back press finishes
        // the screen.
        assertEquals(R.drawable.sl_soft_edit, shadowOf(button.getDrawable()).getCreatedFromResId());
        activity.onBackPressed();
        assertFalse(activity.emojiPopup.isShowing());
        assertEquals(R.mipmap.ic_custim_service_emoji, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongPressCopiesTheText() {
        ChatServer.agentMessage(team, ContentType.TEXT, "card 6222");
        // A long press on the bubble's content area opens a copy popup. Clicking its content view
        // copies the message text, shows the copy_success toast and dismisses the popup.
        row(0).findViewById(R.id.rl_msg_content).performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("card 6222", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
    }

    /**
     * up makes a connected Wi-Fi network active, and down leaves no active network. No broadcast
     * is sent here, because the card checks the network when it is tapped.
     */
    void network(boolean up) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void aPaymentCardShowsItsInfoAndOpensTheBigCardOnlineOnly() {
        // In the card JSON, "a" shows as the title, "b" as the description and "d" picks the icon
        // ("PI_QQ" gives ic_qq). "c" ends up on the big card as both merchant and template id.
        ChatServer.agentMessage(team, ContentType.TEMPLATE_PAYMENT_CARD, "{\"a\":\"Quick pay\",\"b\":\"By QQ\",\"c\":\"m-1\",\"d\":\"PI_QQ\"}");
        ChatServer.agentMessage(team, ContentType.TEMPLATE_PAYMENT_CARD, "{\"a\":\"Card\",\"b\":\"By Visa\",\"c\":\"m-2\",\"d\":\"PI_VISA\"}");
        View card = row(0);
        assertEquals("Quick pay", ((TextView) card.findViewById(R.id.tv_paymentTitle)).getText().toString());
        assertEquals("By QQ", ((TextView) card.findViewById(R.id.tv_paymentDesc)).getText().toString());
        assertEquals(R.mipmap.ic_qq, shadowOf(((ImageView) card.findViewById(R.id.iv_paymentIcon)).getDrawable()).getCreatedFromResId());
        // The card shows the letter avatar tv_avatarYs with "A" and hides the image avatar.
        assertEquals("A", ((TextView) card.findViewById(R.id.tv_avatarYs)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.iv_receiver_avatar).getVisibility());

        network(false);
        // Offline, a tap on the card shows the warning dialog and starts no activity.
        card.findViewById(R.id.cl_system_root_view).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_warning_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        network(true);
        row(1).findViewById(R.id.cl_system_root_view).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Online, the second card starts BigCardActivity. Building it from that intent shows "m-2"
        // as merchant and template id, and type "0" because the JSON gives no type.
        BigCardActivity big = Robolectric.buildActivity(BigCardActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.big_card_merchant, "m-2"), ((TextView) big.findViewById(R.id.tv_merchant_id)).getText().toString());
        assertEquals(app.getString(R.string.big_card_type, "0"), ((TextView) big.findViewById(R.id.tv_type_id)).getText().toString());
        assertEquals(app.getString(R.string.big_card_template, "m-2"), ((TextView) big.findViewById(R.id.tv_template_id)).getText().toString());
    }
}
