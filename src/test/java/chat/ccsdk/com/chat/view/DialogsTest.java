/*
 * Drives the three dialog types on a started activity and records every callback in the shared
 * calls list, so the assertions check both which callbacks fire and in what order. setUp puts tip
 * texts for the offline, timeout and quit cases into the session config and inits the SDK manager
 * with it, and the one- and two-button dialogs take their texts and actions from there. The quit
 * tip's action is the "quit" entry in the two-button test.
 */
package chat.ccsdk.com.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.BigCardActivity;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.bean.ChatTipInfo;
import chat.ccsdk.com.chat.bean.ConnectTipType;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    AppCompatActivity activity;
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    List<String> calls = new ArrayList<>();
    ChatSessionInfo config = new ChatSessionInfo();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BigCardActivity.class).setup().get();
        // The offline tip has an empty button text, so the dialog shows its built-in label
        // instead.
        config.getTipConfig().setTip(ConnectTipType.CT_Offline, new ChatTipInfo("offline now", "", null));
        config.getTipConfig().setTip(ConnectTipType.CT_TimeOutOffline, new ChatTipInfo("timed out", "back", null));
        // Only the quit tip carries an action; in the two-button test it lands in calls just
        // before the listener's "cancel".
        config.getTipConfig().setTip(ConnectTipType.CT_AlertOnQuit, new ChatTipInfo("", "", () -> calls.add("quit")));
        ChatSdkManager.getInstance().init(activity, config, "u1", activity.getFilesDir() + "/img");
    }

    /**
     * Reads the text of the TextView with the given id in the dialog.
     */
    static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void oneButtonShowsTheConfigTipsAndConfirms() {
        // The two true flags select the offline tip; false, false below selects the timeout tip.
        OneButtonDialog offline = new OneButtonDialog(activity, true, true, () -> calls.add("ok"));
        offline.show();
        assertEquals("offline now", text(offline, R.id.tv_dialog_message));
        // With the tip's button text empty, the label falls back to "马上离开".
        assertEquals("马上离开", text(offline, R.id.tv_dialog_ok));
        assertEquals(View.GONE, offline.findViewById(R.id.tv_dialog_title).getVisibility());
        offline.findViewById(R.id.tv_dialog_ok).performClick();
        // Clicking OK runs the action once and closes the dialog.
        assertEquals(Arrays.asList("ok"), calls);
        assertFalse(offline.isShowing());

        // The timeout tip supplies both message and button text; a null action is accepted when
        // building the dialog.
        OneButtonDialog timeout = new OneButtonDialog(activity, false, false, null);
        timeout.show();
        assertEquals("timed out", text(timeout, R.id.tv_dialog_message));
        assertEquals("back", text(timeout, R.id.tv_dialog_ok));

        // With a null message the title-and-message form shows an empty message and the default
        // confirm string.
        OneButtonDialog plain = new OneButtonDialog(activity, "Title", null, null);
        plain.show();
        assertEquals("", text(plain, R.id.tv_dialog_message));
        assertEquals(activity.getString(R.string.create_one_button_confirm), text(plain, R.id.tv_dialog_ok));
    }

    @Test
    public void twoButtonsReportTheirClickAndClose() {
        TwoButtonDialog dialog = new TwoButtonDialog(activity, new TwoButtonDialog.ButtonListener() {
            public void onConfirm() {
                calls.add("confirm");
            }

            public void onCancel() {
                calls.add("cancel");
            }
        });
        dialog.show();
        dialog.setTexts("Title", "Leave?", "Yes", "No");
        // Index 1 is the cancel button, which becomes bold.
        dialog.emphasizeButton(1);
        assertEquals("Leave?", text(dialog, R.id.tv_memo_content));
        assertEquals(Typeface.BOLD, ((TextView) dialog.findViewById(R.id.tv_cancel)).getTypeface().getStyle());
        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel adds "quit" and then "cancel", and the dialog closes.
        assertEquals(Arrays.asList("quit", "cancel"), calls);
        assertFalse(dialog.isShowing());

        // This form hides the title, and its confirm button runs the given action.
        TwoButtonDialog resend = new TwoButtonDialog(activity, true, () -> calls.add("resend"));
        resend.show();
        assertEquals(View.GONE, resend.findViewById(R.id.tv_dialog_tilte).getVisibility());
        resend.findViewById(R.id.tv_confirm).performClick();
        // Index 2, since "quit" and "cancel" are already in the list.
        assertEquals("resend", calls.get(2));
        assertFalse(resend.isShowing());
    }

    @Test
    public void countdownTicksThenTimesOutUnlessConfirmed() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset would show up in the mm:ss label if the remaining time
        // were formatted as a clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            // A 3000 ms countdown; the big_card_type string takes the remaining time as its format
            // argument.
            CountdownDialog dialog = new CountdownDialog(activity, 3000, R.string.big_card_type, "Leave",
                    () -> calls.add("confirm"), () -> calls.add("timeout"));
            dialog.show();
            // Right after show, 3000 ms reads "00:03".
            assertEquals(activity.getString(R.string.big_card_type, "00:03"), text(dialog, R.id.tv_dialog_message));
            assertEquals("Leave", text(dialog, R.id.tv_dialog_ok));
            // After 1500 ms of looper time the label reads 00:01 and no callback has fired yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(activity.getString(R.string.big_card_type, "00:01"), text(dialog, R.id.tv_dialog_message));
            assertEquals(Arrays.asList(), calls);
            // Another 1500 ms reaches the full 3000 ms: the dialog closes itself and the timeout
            // action runs once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertFalse(dialog.isShowing());
            assertEquals(Arrays.asList("timeout"), calls);

            CountdownDialog confirmed = new CountdownDialog(activity, 3000, R.string.big_card_type, "Leave",
                    () -> calls.add("confirm"), () -> calls.add("timeout"));
            confirmed.show();
            // Confirming stops the countdown: 4000 ms later, past the deadline, only "confirm" has
            // been added, with no second "timeout".
            confirmed.findViewById(R.id.tv_dialog_ok).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            assertFalse(confirmed.isShowing());
            assertEquals(Arrays.asList("timeout", "confirm"), calls);

            // 3900000 ms is 65 minutes, and minutes do not roll over into hours, giving "65:00";
            // null actions are accepted here.
            CountdownDialog hour = new CountdownDialog(activity, 3900000, R.string.big_card_type, "Leave", null, null);
            hour.show();
            assertEquals(activity.getString(R.string.big_card_type, "65:00"), text(hour, R.id.tv_dialog_message));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
