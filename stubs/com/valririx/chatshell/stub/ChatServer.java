/*
 * Stand-in for the native chat core (libchat-api.so) and the chat server behind it, which no
 * registry serves. stubs/chat-api.c hands each request of ChatkitCoreBase here; sessions, teams and
 * messages are kept in memory, and each reply and notification goes back through chat-api.c to
 * ChatkitCoreBase.handleResponse, on the thread that made the request or the agent's call.
 */
package com.valririx.chatshell.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.valririx.chatshell.core.NotificationNames;
import com.valririx.chatshell.core.RequestMethodNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import chat.ChatMessages;

public class ChatServer {

    private static class Session {
        ChatMessages.Session info;
        List<ChatMessages.Item> messages = new ArrayList<>();
        int unread;
        boolean open;

        ChatMessages.Status status() {
            ChatMessages.Status.Builder status = ChatMessages.Status.newBuilder().setSession(info).setUnread(unread);
            if (!messages.isEmpty()) status.setLastMessage(messages.get(messages.size() - 1));
            return status.build();
        }
    }

    /** Sessions by id, in the order they were made. */
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Urls of download tasks waiting for app_download_task_result. */
    private static final Set<String> downloads = new HashSet<>();
    /** Notifications of the request being answered, sent after its reply. */
    private static final List<Object[]> pending = new ArrayList<>();
    private static boolean initialised;
    private static boolean connected;
    private static ChatMessages.Account user = ChatMessages.Account.getDefaultInstance();
    private static long lastMessageId;
    private static int lastSessionId;

    private static native void deliver(long seqId, String method, byte[] data);

    /** nativeInitChatCore: a new core starts unconnected; the server keeps its sessions. */
    static synchronized void init(String clientName, String deviceId) {
        initialised = true;
        connected = false;
    }

    /** nativeRequest: false for a method it does not know or a payload that does not parse. */
    static synchronized boolean request(long seqId, String method, byte[] payload) {
        pending.clear();
        MessageLite reply;
        try {
            reply = answer(method, payload);
        } catch (InvalidProtocolBufferException e) {
            return false;
        }
        if (reply == null) return false;
        deliver(seqId, method, reply.toByteArray());
        flush();
        return true;
    }

    /**
     * A message from the agent of the team's session (a session titled by the team id is made if the
     * team has none yet), stored and delivered as recv_message. Returns the stored message. For an
     * IMAGE, text is the picture's file, handed over in media_local_path as the core hands a received
     * picture to the screen.
     */
    public static synchronized ChatMessages.Item agentMessage(String teamId, ChatMessages.Message.ContentType type, String text) {
        Session s = sessionOfTeam(teamId, teamId);
        boolean picture = type == ChatMessages.Message.ContentType.IMAGE;
        ChatMessages.Message message = ChatMessages.Message.newBuilder().setType(type).setText(picture ? "" : text)
                .setSession(s.info)
                .setSender(ChatMessages.Account.newBuilder().setName(s.info.getTeam().getChatTitle()).setRole(ChatMessages.Account.Role.AGENT))
                .setTarget(ChatMessages.Target.newBuilder().setAccount(user)).build();
        ChatMessages.Item stored = store(s, ChatMessages.Item.newBuilder().setAttachment(message)
                .setMediaLocalPath(picture ? text : "").build(), ChatMessages.Item.MessageStatus.SENT);
        if (!s.open) s.unread++;
        notify(NotificationNames.recvMessageType, stored);
        flush();
        return stored;
    }

    private static MessageLite answer(String method, byte[] payload) throws InvalidProtocolBufferException {
        switch (method) {
            case RequestMethodNames.loginMethod:
                user = ChatMessages.LoginRequest.parseFrom(payload).getAttribute();
                connect();
                return ChatMessages.LoginResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appLogoutMethod:
                ChatMessages.AppLogoutRequest.parseFrom(payload);
                connected = false;
                user = ChatMessages.Account.getDefaultInstance();
                return ChatMessages.AppLogoutResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appNetworkChangedMethod:
                ChatMessages.AppNetworkChangedRequest.parseFrom(payload);
                if (connected) connect();
                return ChatMessages.AppNetworkChangedResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appUpdateServerAddrMethod:
                ChatMessages.AppUpdateServerAddrRequest.parseFrom(payload);
                if (connected) connect();
                return ChatMessages.AppUpdateServerAddrResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appSyncEnvMethod:
                ChatMessages.AppSyncEnvRequest.parseFrom(payload);
                return ChatMessages.AppSyncEnvResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appGetSessionListMethod: {
                ChatMessages.AppGetSessionListRequest.parseFrom(payload);
                ChatMessages.EventBatch.Builder list = ChatMessages.EventBatch.newBuilder().setStatus(ok());
                for (Session s : sessions.values()) list.addEvent(s.status());
                return list.build();
            }
            case RequestMethodNames.appCreateSessionMethod: {
                ChatMessages.SessionTeam team = ChatMessages.AppCreateSessionRequest.parseFrom(payload).getBody();
                return ChatMessages.AppCreateSessionResponse.newBuilder().setStatus(ok())
                        .setSession(sessionOfTeam(team.getId(), team.getTitle()).status()).build();
            }
            case RequestMethodNames.openSessionMethod: {
                Session s = sessions.get(ChatMessages.OpenSessionRequest.parseFrom(payload).getSession().getId());
                if (s == null) return ChatMessages.OpenSessionResponse.newBuilder().setStatus(failed("no such session")).build();
                s.open = true;
                s.unread = 0;
                notify(NotificationNames.sessionUpdateType, s.status());
                return ChatMessages.OpenSessionResponse.newBuilder().setStatus(ok()).build();
            }
            case RequestMethodNames.closeSessionMethod: {
                Session s = sessions.get(ChatMessages.CloseSessionRequest.parseFrom(payload).getSession().getId());
                if (s == null) return ChatMessages.CloseSessionResponse.newBuilder().setStatus(failed("no such session")).build();
                s.open = false;
                notify(NotificationNames.sessionUpdateType, s.status());
                return ChatMessages.CloseSessionResponse.newBuilder().setStatus(ok()).build();
            }
            case RequestMethodNames.appDeleteSessionMethod: {
                Session s = sessions.remove(ChatMessages.AppDeleteSessionRequest.parseFrom(payload).getPayload().getSession().getId());
                if (s == null) return ChatMessages.AppDeleteSessionResponse.newBuilder().setStatus(failed("no such session")).build();
                notify(NotificationNames.sessionUpdateType, s.status());
                notify(NotificationNames.sessionListUpdateType, ChatMessages.EmptyMessage.getDefaultInstance());
                return ChatMessages.AppDeleteSessionResponse.newBuilder().setStatus(ok()).build();
            }
            case RequestMethodNames.appMarkAllMessageAsReadMethod:
                ChatMessages.AppMarkAllMessageAsReadRequest.parseFrom(payload);
                for (Session s : sessions.values()) {
                    if (s.unread == 0) continue;
                    s.unread = 0;
                    notify(NotificationNames.sessionUpdateType, s.status());
                }
                return ChatMessages.AppMarkAllMessageAsReadResponse.newBuilder().setStatus(ok()).build();
            case RequestMethodNames.appSendMessageMethod: {
                ChatMessages.Item item = ChatMessages.AppSendMessageRequest.parseFrom(payload).getAttachment();
                Session s = sessions.get(item.getAttachment().getSession().getId());
                if (s == null) return ChatMessages.AppSendMessageResponse.newBuilder().setStatus(failed("no such session")).setAttachment(item).build();
                return ChatMessages.AppSendMessageResponse.newBuilder().setStatus(ok()).setSuccess(true)
                        .setAttachment(store(s, item, ChatMessages.Item.MessageStatus.SENT)).build();
            }
            case RequestMethodNames.appSaveMessageMethod: {
                ChatMessages.Item item = ChatMessages.AppSaveMessageRequest.parseFrom(payload).getProfile();
                Session s = sessions.get(item.getAttachment().getSession().getId());
                if (s == null) return ChatMessages.AppSaveMessageResponse.newBuilder().setStatus(failed("no such session")).setAttachment(item).build();
                return ChatMessages.AppSaveMessageResponse.newBuilder().setStatus(ok()).setAttachment(store(s, item, item.getStatus())).build();
            }
            case RequestMethodNames.appGetMessageListMethod: {
                ChatMessages.AppGetMessageListRequest ask = ChatMessages.AppGetMessageListRequest.parseFrom(payload);
                Session s = sessions.get(ask.getPayload().getSession().getId());
                if (s == null) return ChatMessages.Batch.newBuilder().setStatus(failed("no such session")).build();
                return ChatMessages.Batch.newBuilder().setStatus(ok()).addAllItem(page(s.messages, ask.getMessageId(), ask.getCount())).build();
            }
            case RequestMethodNames.getPaymentBigCardMethod: {
                ChatMessages.GetPaymentBigCardRequest card = ChatMessages.GetPaymentBigCardRequest.parseFrom(payload);
                return ChatMessages.GetPaymentBigCardResponse.newBuilder().setStatus(ok()).setText(card.getText()).setNumber(card.getNumber()).build();
            }
            case RequestMethodNames.downloadPaymentTemplateMethod: {
                String url = ChatMessages.DownloadPaymentTemplateRequest.parseFrom(payload).getText();
                downloads.add(url);
                notify(NotificationNames.startDownloadTaskType, ChatMessages.AppDownloadTask.newBuilder().setUrl(url).build());
                return ChatMessages.DownloadPaymentTemplateResponse.newBuilder().setStatus(ok()).setText(url).build();
            }
            case RequestMethodNames.appDownloadTaskResultMethod: {
                ChatMessages.AppDownloadTaskResultRequest result = ChatMessages.AppDownloadTaskResultRequest.parseFrom(payload);
                if (!downloads.remove(result.getUser().getUrl())) {
                    return ChatMessages.AppDownloadTaskResultResponse.newBuilder().setStatus(failed("no such download task")).build();
                }
                return ChatMessages.AppDownloadTaskResultResponse.newBuilder().setStatus(ok()).build();
            }
            default:
                return null;
        }
    }

    /**
     * Up to count messages older than id fromId (all of them for id 0), or for a negative count up
     * to -count messages from id fromId on; oldest first. A count of 0 has no limit.
     */
    static List<ChatMessages.Item> page(List<ChatMessages.Item> messages, long fromId, int count) {
        int limit = count == 0 ? Integer.MAX_VALUE : Math.abs(count);
        List<ChatMessages.Item> page = new ArrayList<>();
        if (count >= 0) {
            for (int i = messages.size() - 1; i >= 0 && page.size() < limit; i--) {
                if (fromId == 0 || messages.get(i).getId() < fromId) page.add(0, messages.get(i));
            }
        } else {
            for (int i = 0; i < messages.size() && page.size() < limit; i++) {
                if (messages.get(i).getId() >= fromId) page.add(messages.get(i));
            }
        }
        return page;
    }

    /** The team's session, made and titled by title if the team has none. */
    private static Session sessionOfTeam(String teamId, String title) {
        for (Session s : sessions.values()) {
            if (s.info.getTeam().getId().equals(teamId)) return s;
        }
        Session s = new Session();
        s.info = ChatMessages.Session.newBuilder().setId(String.valueOf(++lastSessionId))
                .setTeam(ChatMessages.Team.newBuilder().setId(teamId).setChatTitle(title)).build();
        sessions.put(s.info.getId(), s);
        notify(NotificationNames.sessionListUpdateType, ChatMessages.EmptyMessage.getDefaultInstance());
        return s;
    }

    /** Adds the message to the session under a new id. */
    private static ChatMessages.Item store(Session s, ChatMessages.Item item, ChatMessages.Item.MessageStatus status) {
        long id = ++lastMessageId;
        ChatMessages.Message.Builder message = item.getAttachment().toBuilder().setStatus(status);
        if (message.getId().isEmpty()) message.setId(String.valueOf(id));
        if (message.getTimestamp() == 0) message.setTimestamp(System.currentTimeMillis() / 1000);
        ChatMessages.Item stored = item.toBuilder().setId(id).setStatus(status).setAttachment(message).build();
        s.messages.add(stored);
        return stored;
    }

    private static void connect() {
        notify(NotificationNames.appStatusNotifyType, ChatMessages.ConnectionStatus.newBuilder().setState(ChatMessages.ConnectionStatus.State.Connecting).build());
        connected = true;
        notify(NotificationNames.appStatusNotifyType, ChatMessages.ConnectionStatus.newBuilder().setState(ChatMessages.ConnectionStatus.State.Connected).build());
    }

    private static void notify(String name, MessageLite message) {
        pending.add(new Object[]{name, message.toByteArray()});
    }

    /** Sends the pending notifications, once a core is there to take them. */
    private static void flush() {
        if (initialised) {
            for (Object[] n : pending) deliver(0, (String) n[0], (byte[]) n[1]);
        }
        pending.clear();
    }

    private static ChatMessages.Result ok() {
        return ChatMessages.Result.newBuilder().setKind(ChatMessages.Kind.Ok).build();
    }

    private static ChatMessages.Result failed(String message) {
        return ChatMessages.Result.newBuilder().setKind(ChatMessages.Kind.Failed).setMessage(message).build();
    }
}
