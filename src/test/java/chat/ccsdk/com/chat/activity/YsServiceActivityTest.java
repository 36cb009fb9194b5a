/*
 * Exercises the chat screen's session lifecycle against the stub ChatServer: opening a new,
 * existing or unknown session, paging older history, sending and resending, receiving messages and
 * session updates, connection and network states, and letting go of the screen when it is left or
 * destroyed. start() opens a chat through ChatSdkManager with a callback that records each result
 * as "ok msg" in results, then builds the activity from the intent the SDK started. open() also
 * runs the full lifecycle. agent() has the stub send a text as an agent, and serverSends() injects
 * a raw notification through ChatServer's private deliver method. Tests then run the main looper
 * and read the adapter's items, views or the title.
 */
package chat.ccsdk.com.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.MessageLite;
import com.valririx.chatshell.core.ChatkitCore;
import com.valririx.chatshell.stub.ChatServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chat.ChatMessages;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.adapter.ChatAdapter;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

@RunWith(RobolectricTestRunner.class)
public class YsServiceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each open callback appends "<ok> <msg>" here, such as "true create session success!". JUnit
     * builds a new instance per test, so the list starts empty each time.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void initSdk() {
        ChatSdkManager.getInstance().init(app, new ChatSessionInfo(), "user", new File(app.getFilesDir(), "img").getPath());
        idle();
    }

    private ActivityController<YsServiceActivity> start(String team, String sessionId) {
        // The title passed is "Team " + team. The tests show it on a brand-new session ("Team
        // t-open"), while a reopened team session shows the bare team name ("t-re").
        ChatSdkManager.getInstance().openChat(app, team, "Team " + team, sessionId, (ok, msg) -> results.add(ok + " " + msg));
        // Builds the activity without running its lifecycle, so a test can stop at create() and
        // act before session setup finishes.
        return Robolectric.buildActivity(YsServiceActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private YsServiceActivity open(String team) {
        YsServiceActivity a = start(team, null).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(YsServiceActivity a) {
        return ((TextView) a.findViewById(R.id.custom_service_title)).getText().toString();
    }

    private static RecyclerView list(YsServiceActivity a) {
        return a.findViewById(R.id.rv_msg);
    }

    private static List<ChatItem> rows(YsServiceActivity a) {
        List<ChatItem> items = ((ChatAdapter) list(a).getAdapter()).items;
        return items == null ? Collections.<ChatItem>emptyList() : items;
    }

    private static String text(ChatItem row) {
        return row.item.getAttachment().getText();
    }

    private static ChatMessages.Item agent(String team, String text) {
        return ChatServer.agentMessage(team, ChatMessages.Message.ContentType.TEXT, text);
    }

    /** A notification from the server, as the chat core hands it over. */
    private static void serverSends(String name, MessageLite message) throws Exception {
        // deliver takes a long, a notification name and the serialized protobuf. It is private, so
        // it is reached by reflection and called statically with 0 as the long.
        Method deliver = ChatServer.class.getDeclaredMethod("deliver", long.class, String.class, byte[].class);
        deliver.setAccessible(true);
        deliver.invoke(null, 0L, name, message.toByteArray());
        idle();
    }

    /**
     * Copies the message's session and changes only the team's chat title, giving a session_update
     * for that same session.
     */
    private static ChatMessages.Status renamed(ChatMessages.Item anyMessage, String title) {
        ChatMessages.Session s = anyMessage.getAttachment().getSession();
        return ChatMessages.Status.newBuilder().setSession(s.toBuilder().setTeam(s.getTeam().toBuilder().setChatTitle(title))).build();
    }

    private static void pullUp(YsServiceActivity a) {
        LinearLayoutManager lm = (LinearLayoutManager) list(a).getLayoutManager();
        // Scrolls up 10 px at a time while row 0 is not the first visible row, for at most 500
        // steps (5000 px). It then runs the looper so any page load the scroll started is applied.
        for (int i = 0; i < 500 && lm.findFirstVisibleItemPosition() > 0; i++) list(a).scrollBy(0, -10);
        idle();
    }

    private void network(NetworkInfo info) {
        // Sets the active network and broadcasts CONNECTIVITY_ACTION, which the open screen reacts
        // to. A null info means no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void opensNewSessionTitledByTeamAndShowsConnection() throws Exception {
        YsServiceActivity a = open("t-open");
        assertEquals("Team t-open", title(a));
        assertEquals(Collections.singletonList("true create session success!"), results);

        // Connecting shows the loading icon and adds dots to the title over time. The loop waits
        // up to 2 s for the title to change, and the first 12 characters must be "Team t-open."
        // (11 for the name, then one dot).
        serverSends("app_status_notify", ChatMessages.ConnectionStatus.newBuilder().setState(ChatMessages.ConnectionStatus.State.Connecting).build());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_loading).getVisibility());
        for (int i = 0; i < 200 && title(a).equals("Team t-open"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Team t-open.", title(a).substring(0, 12));

        // The current network is saved so it can be restored after going offline.
        NetworkInfo net = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        // Offline, the title gets the net_err suffix and the loading icon is hidden.
        assertEquals("Team t-open" + a.getString(R.string.net_err), title(a));
        assertEquals(View.GONE, a.findViewById(R.id.iv_loading).getVisibility());
        // back online: the core is told and reports connected again
        network(net);
        assertFalse(title(a).endsWith(a.getString(R.string.net_err)));
        assertEquals(View.GONE, a.findViewById(R.id.iv_loading).getVisibility());
    }

    @Test
    public void failedOpenShowsConfirmDialogThatLeaves() {
        // "gone" is a session id the stub does not know, so the callback gets "false no such
        // session" and the screen shows a confirm dialog. Its positive button finishes the screen.
        YsServiceActivity a = start("t-fail", "gone").setup().get();
        idle();
        assertEquals(Collections.singletonList("false no such session"), results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该闪付专员已离开地球，请尝试联系其他专员", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void reopensTeamSessionWithUnreadPlusOneMessages() {
        // 20 messages are marked read, then 20 more stay unread, so opening the team asks for 20 +
        // 1. Rows new0 to new19 are shown, and the one read message fetched is the one kept aside.
        for (int i = 0; i < 20; i++) agent("t-re", "old" + i);
        ChatkitCore.getInstance().appMarkAllMessageAsRead();
        for (int i = 0; i < 20; i++) agent("t-re", "new" + i);
        YsServiceActivity a = open("t-re");
        // A reopened team session shows the bare team name, not the "Team t-re" passed to
        // openChat.
        assertEquals("t-re", title(a));
        assertEquals("true create session success!", results.get(0));
        // 21 asked for; the oldest is kept aside as older history remains
        assertEquals(20, rows(a).size());
        assertEquals("new0", text(rows(a).get(0)));
    }

    @Test
    public void sendsTextAndQuickWords() {
        YsServiceActivity a = open("t-send");
        TextView input = a.findViewById(R.id.et_sendmessage);
        input.setText("hello");
        // Non-empty input swaps the more button for the send button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_im_send).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_im_more).getVisibility());
        a.findViewById(R.id.btn_im_send).performClick();
        // The sent row appears at once with id 0 and the input is cleared. After the looper runs,
        // the same row holds the server's id and SENT status, so the count stays at 1.
        assertEquals("hello", text(rows(a).get(0)));
        assertEquals(0, rows(a).get(0).item.getId());
        assertEquals("", input.getText().toString());
        idle();
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).item.getId() > 0);
        assertEquals(ChatMessages.Item.MessageStatus.SENT, rows(a).get(0).item.getStatus());

        // A big card list template with a "words" array shows one quick-word button per word in
        // the bar instead of adding a row. Clicking the second button sends its text as a new row.
        ChatServer.agentMessage("t-send", ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST, "{\"words\":[\"查订单\",\"退款\"]}");
        idle();
        ViewGroup words = a.findViewById(R.id.ll_container);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hsv_container).getVisibility());
        assertEquals(2, words.getChildCount());
        words.getChildAt(1).performClick();
        idle();
        assertEquals(2, rows(a).size());
        assertEquals("退款", text(rows(a).get(1)));
    }

    @Test
    public void resendingOneFailedMessageSendsItAndKeepsTheOther() {
        // sent while the session is still being set up: the server knows no session for them
        ActivityController<YsServiceActivity> c = start("t-resend", null).create();
        YsServiceActivity a = c.get();
        for (String early : new String[]{"early1", "early2"}) {
            ((TextView) a.findViewById(R.id.et_sendmessage)).setText(early);
            a.findViewById(R.id.btn_im_send).performClick();
        }
        // The rest of the lifecycle lets session setup finish, after which both early messages
        // show as failed rows (errorCode 1).
        c.start().resume().visible();
        idle();
        assertEquals(1, rows(a).get(1).errorCode);
        View resend = list(a).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_send);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // The resend icon asks for confirmation in a dialog. After tv_confirm, early2 gets a
        // server id and stays at position 1, while early1 stays failed at position 0.
        resend.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals(2, rows(a).size());
        assertEquals("early1", text(rows(a).get(0)));
        assertEquals(1, rows(a).get(0).errorCode);
        assertEquals("early2", text(rows(a).get(1)));
        assertTrue(rows(a).get(1).item.getId() > 0);
    }

    @Test
    public void opensAnExistingSessionByIdAndLetsGoOnLeaving() throws Exception {
        ChatMessages.Item hello = agent("t-id", "hello");
        // agent() first creates the session on the stub, and its id then opens that existing
        // session. The callback reports success and no dialog appears.
        YsServiceActivity a = start("t-id", hello.getAttachment().getSession().getId()).setup().get();
        idle();
        assertEquals(Collections.singletonList("true create session success!"), results);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        agent("t-id", "again");
        idle();
        assertEquals(2, rows(a).size());
        assertEquals("hello", text(rows(a).get(0)));
        assertEquals("again", text(rows(a).get(1)));
        // After the back button, a rename of the same session no longer reaches the title.
        a.findViewById(R.id.tv_im_back).performClick();
        serverSends("session_update", renamed(hello, "Renamed team"));
        assertEquals("t-id", title(a));
    }

    @Test
    public void receivesOwnSessionMessagesAndSessionUpdates() throws Exception {
        YsServiceActivity a = open("t-recv");
        ChatMessages.Item hi = agent("t-recv", "hi");
        // A message for another team is not added to this screen's list.
        agent("t-recv-other", "not for this screen");
        idle();
        assertEquals(1, rows(a).size());
        assertEquals("hi", text(rows(a).get(0)));
        serverSends("session_update", renamed(hi, "Renamed team"));
        assertEquals("Renamed team", title(a));
    }

    @Test
    public void newMessagesFollowTheBottomOnlyWhenThere() {
        YsServiceActivity a = open("t-bottom");
        LinearLayoutManager lm = (LinearLayoutManager) list(a).getLayoutManager();
        for (int i = 0; i < 15; i++) {
            agent("t-bottom", "m" + i);
            idle();
        }
        // Fifteen messages arrived while at the bottom, so the list followed to the last position,
        // 14.
        assertEquals(14, lm.findLastVisibleItemPosition());
        list(a).scrollBy(0, -10000);
        idle();
        int last = lm.findLastVisibleItemPosition();
        agent("t-bottom", "m15");
        idle();
        assertEquals(16, rows(a).size());
        // Scrolled far up, the new message is added (16 rows) but the view stays where it was.
        assertEquals(last, lm.findLastVisibleItemPosition());
    }

    @Test
    public void scrollingUpLoadsOlderPagesUntilAShortOne() {
        // 40 read messages, so the open asks for a page of 12 + 1. Rows m28 to m39 are shown.
        for (int i = 0; i < 40; i++) agent("t-hist", "m" + i);
        ChatkitCore.getInstance().appMarkAllMessageAsRead();
        YsServiceActivity a = open("t-hist");
        // nothing unread: 12 + 1 asked for, the oldest kept aside
        assertEquals(12, rows(a).size());
        assertEquals("m28", text(rows(a).get(0)));
        // one page of 12 per pull, however many scroll events it takes
        pullUp(a);
        // Each pull adds 11 rows while older history remains: 12, then 23 from m17, then 34. The
        // third pull ends at 40 with m0 on top, and a further pull adds nothing.
        assertEquals(23, rows(a).size());
        assertEquals("m17", text(rows(a).get(0)));
        pullUp(a);
        assertEquals(34, rows(a).size());
        pullUp(a);
        assertEquals(40, rows(a).size());
        assertEquals("m0", text(rows(a).get(0)));
        pullUp(a);
        assertEquals(40, rows(a).size());
    }

    @Test
    public void leavingClosesSessionAndDetaches() throws Exception {
        ChatMessages.Item first = agent("t-leave", "before");
        YsServiceActivity a = open("t-leave");
        boolean[] back = {false};
        // The observer records whether leaving reports a return to the app. The running task list
        // is set with this screen as its top activity before back is pressed.
        ChatSdkManager.getInstance().backToAppObserver = () -> back[0] = true;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = a.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        a.findViewById(R.id.tv_im_back).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(back[0]);
        // After leaving, neither a new message nor a session rename changes the screen: still one
        // row and the original title.
        agent("t-leave", "after");
        serverSends("session_update", renamed(first, "Renamed team"));
        assertEquals(1, rows(a).size());
        assertEquals("t-leave", title(a));
    }

    @Test
    public void endingWithoutTheExitPathLetsGoOfTheScreen() throws Exception {
        ActivityController<YsServiceActivity> c = start("t-gone", null).setup();
        idle();
        serverSends("app_status_notify", ChatMessages.ConnectionStatus.newBuilder().setState(ChatMessages.ConnectionStatus.State.Connecting).build());
        // the system ends the screen, as on a rotation
        c.pause().stop().destroy();
        YsServiceActivity a = c.get();
        String shown = title(a);
        serverSends("session_update", renamed(agent("t-gone", "after"), "Renamed team"));
        for (int i = 0; i < 60; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(0, rows(a).size());
        assertEquals(shown, title(a));
    }

    @Test
    public void anOpenResultAfterLeavingRegistersNothing() {
        ChatMessages.Item hello = agent("t-late", "hello");
        // Back is pressed and the screen destroyed right after create(), so the open result for
        // the existing session can arrive after leaving. A message sent later must not reach the
        // list.
        ActivityController<YsServiceActivity> c = start("t-late", hello.getAttachment().getSession().getId()).create();
        c.get().findViewById(R.id.tv_im_back).performClick();
        c.destroy();
        idle();
        agent("t-late", "after");
        idle();
        assertEquals(0, rows(c.get()).size());
    }

    @Test
    public void quickWordsKeepTheBottomOfASessionOpenedWithUnread() {
        for (int i = 0; i < 20; i++) agent("t-words", "old" + i);
        ChatkitCore.getInstance().appMarkAllMessageAsRead();
        for (int i = 0; i < 10; i++) agent("t-words", "new" + i);
        YsServiceActivity a = open("t-words");
        list(a).scrollBy(0, 10000);
        idle();
        // After scrolling to the bottom of a session opened with 10 unread, the quick-word bar
        // arrives, and the list must still end at position 11.
        ChatServer.agentMessage("t-words", ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST, "{\"words\":[\"退款\"]}");
        idle();
        assertEquals(11, ((LinearLayoutManager) list(a).getLayoutManager()).findLastVisibleItemPosition());
    }
}
