package com.valririx.chatshell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import chat.ChatMessages.Attachment3.ContentType;
import chat.ChatMessages.ConnectionStatus.State;
import chat.ChatMessages.Kind;

/** The jobs of the chat core, through ChatkitCore as the chat screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class ChatkitCoreTest {

    static final ChatMessages.Account2 USER = ChatMessages.Account2.newBuilder().setName("u1").setRole(ChatMessages.Account2.Role.USER).build();

    ChatkitCore core;

    @Before
    public void init() {
        core = ChatkitCore.initChatkitCore("client", "device");
    }

    static <T> T value(LiveData<T> live) {
        shadowOf(Looper.getMainLooper()).idle();
        return live.getValue();
    }

    static <T> List<T> record(LiveData<T> live) {
        List<T> got = new ArrayList<>();
        live.observeForever(got::add);
        return got;
    }

    static ChatMessages.Status createSession(ChatkitCore core, String teamId, String title) {
        ChatMessages.Attachment4 created = value(core.appCreateSession(USER,
                ChatMessages.Status2.newBuilder().setSubject(teamId).setSender(title).build(), "", true, true));
        assertEquals(Kind.Ok, created.getStatus().getKind());
        return created.getSession();
    }

    static List<Long> ids(ChatMessages.Batch batch) {
        assertEquals(Kind.Ok, batch.getStatus().getKind());
        List<Long> ids = new ArrayList<>();
        for (ChatMessages.Item item : batch.getItemList()) ids.add(item.getId());
        return ids;
    }

    /** The latest state of the session among the given ones, or null. */
    static ChatMessages.Status find(List<ChatMessages.Status> states, ChatMessages.Status session) {
        ChatMessages.Status found = null;
        for (ChatMessages.Status s : states) {
            if (s.getSession().getId().equals(session.getSession().getId())) found = s;
        }
        return found;
    }

    @Test
    public void connects() {
        List<ChatMessages.ConnectionStatus> states = record(core.appStatusNotification());
        LiveData<ChatMessages.LoginResponse> login = core.login(USER, 1700000000L, "nonce", "signature");
        assertTrue("delivered through the main looper", states.isEmpty());
        assertEquals(Kind.Ok, value(login).getStatus().getKind());
        assertEquals(2, states.size());
        assertEquals(State.Connecting, states.get(0).getState());
        assertEquals(State.Connected, states.get(1).getState());
        assertEquals(Kind.Ok, value(core.appSyncEnv("title", "subtitle", ChatMessages.Contact.newBuilder().setUrl("a.png").build())).getStatus().getKind());
    }

    @Test
    public void keepsSessions() {
        List<ChatMessages.Status> updates = record(core.getSessionUpdateNotification());
        List<ChatMessages.EmptyMessage> listUpdates = record(core.appSessionListUpdateNotification());
        ChatMessages.Status session = createSession(core, "team-s", "Sales");
        assertEquals("team-s", session.getSession().getTeam().getId());
        assertEquals("Sales", session.getSession().getTeam().getChatTitle());
        assertEquals(1, listUpdates.size());
        assertEquals(session, find(value(core.appGetSessionList(USER)).getEventList(), session));

        ChatServer.agentMessage("team-s", ContentType.TEXT, "hello");
        assertEquals(1, find(value(core.appGetSessionList(USER)).getEventList(), session).getUnread());
        assertEquals(Kind.Ok, value(core.openSession(session.getSession())).getStatus().getKind());
        assertEquals(0, find(updates, session).getUnread());
        int seen = updates.size();
        assertEquals(Kind.Ok, value(core.closeSession(session.getSession())).getStatus().getKind());
        assertEquals(seen + 1, updates.size());

        ChatServer.agentMessage("team-s", ContentType.TEXT, "still there?");
        seen = updates.size();
        assertEquals(Kind.Ok, value(core.appMarkAllMessageAsRead()).getStatus().getKind());
        assertEquals(0, find(updates.subList(seen, updates.size()), session).getUnread());

        assertEquals(Kind.Ok, value(core.appDeleteSession(session)).getStatus().getKind());
        assertEquals(2, listUpdates.size());
        assertNull(find(value(core.appGetSessionList(USER)).getEventList(), session));
    }

    @Test
    public void carriesMessages() {
        ChatMessages.Status session = createSession(core, "team-m", "Support");
        List<ChatMessages.Item> received = record(core.getRecvMessageNotification());
        ChatMessages.Attachment3 text = ChatMessages.Attachment3.newBuilder().setType(ContentType.TEXT).setText("hi")
                .setSession(session.getSession()).setSender(USER).build();

        ChatMessages.Dialog2 sent = value(core.appSendMessage(ChatMessages.Item.newBuilder().setAttachment(text).build()));
        assertEquals(Kind.Ok, sent.getStatus().getKind());
        assertTrue(sent.getSuccess());
        assertEquals("hi", sent.getAttachment().getAttachment().getText());
        assertEquals(ChatMessages.Item.MessageStatus.SENT, sent.getAttachment().getStatus());

        ChatMessages.ContactInfo saved = value(core.appSaveMessage(ChatMessages.Item.newBuilder().setAttachment(text)
                .setStatus(ChatMessages.Item.MessageStatus.SEND_FAILED).build()));
        assertEquals(ChatMessages.Item.MessageStatus.SEND_FAILED, saved.getAttachment().getStatus());

        ChatMessages.Item agent = ChatServer.agentMessage("team-m", ContentType.IMAGE, "pic.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(agent), received);
        assertEquals(ChatMessages.Account2.Role.AGENT, agent.getAttachment().getSender().getRole());

        long first = sent.getAttachment().getId();
        assertTrue(first < saved.getAttachment().getId() && saved.getAttachment().getId() < agent.getId());
        assertEquals(Arrays.asList(saved.getAttachment().getId(), agent.getId()), ids(value(core.appGetMessageList(session, agent.getId() + 1, 2))));
        assertEquals(Arrays.asList(first, saved.getAttachment().getId()), ids(value(core.appGetMessageList(session, first, -2))));
    }

    @Test
    public void servesPaymentCardsDownloadsAndConnection() {
        ChatMessages.Packet card = value(core.getPaymentBigCard("{\"c\":\"m42\"}", 3));
        assertEquals(Kind.Ok, card.getStatus().getKind());
        assertEquals("{\"c\":\"m42\"}", card.getText());
        assertEquals(3, card.getNumber());

        List<ChatMessages.Options> tasks = record(core.appDownloadTaskNotification());
        assertEquals(Kind.Ok, value(core.downloadPaymentTemplate("template/m42.zip")).getStatus().getKind());
        assertEquals("template/m42.zip", tasks.get(0).getUrl());
        assertEquals(Kind.Ok, value(core.appDownloadTaskResult(true, tasks.get(0))).getStatus().getKind());
        assertEquals(Kind.Failed, value(core.appDownloadTaskResult(true, tasks.get(0))).getStatus().getKind());

        List<ChatMessages.ConnectionStatus> states = record(core.appStatusNotification());
        value(core.login(USER, 0, null, null));
        assertEquals(Kind.Ok, value(core.appNetworkChanged()).getStatus().getKind());
        assertEquals(Kind.Ok, value(core.appUpdateServerAddr(ChatMessages.Contact.newBuilder().setUrl("wss://chat.test").build())).getStatus().getKind());
        assertEquals(6, states.size());
        assertEquals(State.Connected, states.get(5).getState());
        assertEquals(Kind.Ok, value(core.appLogout()).getStatus().getKind());
        value(core.appNetworkChanged());
        assertEquals(6, states.size());
    }
}
