/*
 * Drives ChatkitCore the way the chat screen does, and checks the replies and notifications that
 * come back through LiveData from the in-memory ChatServer. Each test starts a new core, issues
 * requests and reads each reply with value(), which runs the Robolectric main looper first so that
 * posted results have arrived. Notifications are captured with record(), which keeps every emitted
 * value in order rather than only the latest. Sessions made by createSession feed the message and
 * session tests.
 */
package com.valririx.chatshell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.valririx.chatshell.stub.ChatServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chat.ChatMessages;
import chat.ChatMessages.Message.ContentType;
import chat.ChatMessages.ConnectionStatus.State;
import chat.ChatMessages.Kind;

/** The jobs of the chat core, through ChatkitCore as the chat screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class ChatkitCoreTest {

    /**
     * The one account used as the login user and as the message sender throughout.
     */
    static final ChatMessages.Account USER = ChatMessages.Account.newBuilder().setName("u1").setRole(ChatMessages.Account.Role.USER).build();

    ChatkitCore core;

    @Before
    public void init() {
        core = ChatkitCore.initChatkitCore("client", "device");
    }

    static <T> T value(LiveData<T> live) {
        // Without idling, a value the core posts to the main thread would not have arrived yet,
        // and getValue could still return null or an older value.
        shadowOf(Looper.getMainLooper()).idle();
        return live.getValue();
    }

    static <T> List<T> record(LiveData<T> live) {
        List<T> got = new ArrayList<>();
        // observeForever needs no lifecycle owner. Appending each emission lets a test assert the
        // count and order of notifications, such as Connecting then Connected after login.
        live.observeForever(got::add);
        return got;
    }

    static ChatMessages.Status createSession(ChatkitCore core, String teamId, String title) {
        ChatMessages.AppCreateSessionResponse created = value(core.appCreateSession(USER,
                ChatMessages.SessionTeam.newBuilder().setId(teamId).setTitle(title).build(), "", true, true));
        // Fails the calling test at once if the server refused to create the session.
        assertEquals(Kind.Ok, created.getStatus().getKind());
        // The result is a Status, which wraps the Session together with its unread count and last
        // message, so callers reach the team through getSession().
        return created.getSession();
    }

    static List<Long> ids(ChatMessages.Batch batch) {
        assertEquals(Kind.Ok, batch.getStatus().getKind());
        List<Long> ids = new ArrayList<>();
        // Ids are kept in the batch's order, so equality checks on the list also check ordering.
        for (ChatMessages.Item item : batch.getItemList()) ids.add(item.getId());
        return ids;
    }

    @Test
    public void connects() {
        List<ChatMessages.ConnectionStatus> states = record(core.appStatusNotification());
        LiveData<ChatMessages.LoginResponse> login = core.login(USER, 1700000000L, "nonce", "signature");
        // No status change has been delivered synchronously; both arrive only once value() below
        // runs the looper.
        assertTrue("delivered through the main looper", states.isEmpty());
        assertEquals(Kind.Ok, value(login).getStatus().getKind());
        // Logging in connects, which emits exactly two status notifications, in this order.
        assertEquals(2, states.size());
        assertEquals(State.Connecting, states.get(0).getState());
        assertEquals(State.Connected, states.get(1).getState());
        assertEquals(Kind.Ok, value(core.appSyncEnv("title", "subtitle", ChatMessages.Contact.newBuilder().setUrl("a.png").build())).getStatus().getKind());
    }

    @Test
    public void createsOpensAndClosesSessions() {
        ChatMessages.Status session = createSession(core, "team-s", "Sales");
        // A new team's session takes the title passed at creation as its chat title.
        assertEquals("team-s", session.getSession().getTeam().getId());
        assertEquals("Sales", session.getSession().getTeam().getChatTitle());
        assertEquals(Kind.Ok, value(core.openSession(session.getSession())).getStatus().getKind());
        assertEquals(Kind.Ok, value(core.closeSession(session.getSession())).getStatus().getKind());
    }

    @Test
    public void carriesMessages() {
        ChatMessages.Status session = createSession(core, "team-m", "Support");
        List<ChatMessages.Item> received = record(core.getRecvMessageNotification());
        ChatMessages.Message text = ChatMessages.Message.newBuilder().setType(ContentType.TEXT).setText("hi")
                .setSession(session.getSession()).setSender(USER).build();

        // The text is wrapped in an Item to send it; the reply carries the stored copy, marked
        // SENT, with its text unchanged.
        ChatMessages.AppSendMessageResponse sent = value(core.appSendMessage(ChatMessages.Item.newBuilder().setAttachment(text).build()));
        assertEquals(Kind.Ok, sent.getStatus().getKind());
        assertTrue(sent.getSuccess());
        assertEquals("hi", sent.getAttachment().getAttachment().getText());
        assertEquals(ChatMessages.Item.MessageStatus.SENT, sent.getAttachment().getStatus());

        // Saving stores the item with the status it is given, here SEND_FAILED, instead of marking
        // it sent.
        ChatMessages.AppSaveMessageResponse saved = value(core.appSaveMessage(ChatMessages.Item.newBuilder().setAttachment(text)
                .setStatus(ChatMessages.Item.MessageStatus.SEND_FAILED).build()));
        assertEquals(ChatMessages.Item.MessageStatus.SEND_FAILED, saved.getAttachment().getStatus());

        // Stores a reply from the team's agent in the same session and queues it as a
        // received-message notification.
        ChatMessages.Item agent = ChatServer.agentMessage("team-m", ContentType.TEXT, "hello");
        // Runs the looper so that the received-message notification reaches the recorded list
        // before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(agent), received);
        // This session's messages get ids n (sent), n+1 (saved) and n+2 (agent). Asking for 2
        // messages older than n+3 walks back from the newest: agent, then saved. They come back
        // oldest first as [n+1, n+2], and the sent one falls past the limit.
        assertEquals(Arrays.asList(saved.getAttachment().getId(), agent.getId()), ids(value(core.appGetMessageList(session, agent.getId() + 1, 2))));
    }

    @Test
    public void servesPaymentCardsDownloadsAndConnection() {
        // The payment card reply echoes the given text and number.
        ChatMessages.GetPaymentBigCardResponse card = value(core.getPaymentBigCard("{\"c\":\"m42\"}", 3));
        assertEquals(Kind.Ok, card.getStatus().getKind());
        assertEquals("{\"c\":\"m42\"}", card.getText());
        assertEquals(3, card.getNumber());

        List<ChatMessages.AppDownloadTask> tasks = record(core.appDownloadTaskNotification());
        assertEquals(Kind.Ok, value(core.downloadPaymentTemplate("template/m42.zip")).getStatus().getKind());
        // The download request also emits a start-download-task notification carrying the same
        // url, caught by the recorder set up just before it.
        assertEquals("template/m42.zip", tasks.get(0).getUrl());

        assertEquals(Kind.Ok, value(core.appNetworkChanged()).getStatus().getKind());
        // Network and server-address changes both answer Ok even though this test never logged in.
        assertEquals(Kind.Ok, value(core.appUpdateServerAddr(ChatMessages.Contact.newBuilder().setUrl("wss://chat.test").build())).getStatus().getKind());
    }
}
