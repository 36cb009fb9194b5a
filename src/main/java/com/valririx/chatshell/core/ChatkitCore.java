/*
 * Wraps each native chat request in a typed method. Arguments are copied into a protobuf request
 * builder, skipping nulls and some zero numbers. The built message is serialized and handed to the
 * inherited requestOnUI together with a method name from RequestMethodNames. Each call returns a
 * fresh MutableLiveData at once, and the reply callback later parses the bytes as the matching
 * response type and posts it, or posts null when parsing fails. One shared instance is created by
 * initChatkitCore and read through getInstance, so initChatkitCore must run before getInstance
 * returns anything but null.
 */
package com.valririx.chatshell.core;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valririx.chatshell.base.Logger;

import chat.ChatMessages;

/**
 * Adds no state of its own; every request here relies on the seqId counter and the handler table
 * kept in ChatkitCoreBase.
 */
public class ChatkitCore extends ChatkitCoreBase {

    /**
     * Set only by initChatkitCore, so it stays null until that runs, and each later call replaces
     * it with a new instance.
     */
    private static ChatkitCore INSTANCE;

    /**
     * Protected, so outside this package and its subclasses, instances come only from
     * initChatkitCore; the base constructor starts the native core with these two strings.
     */
    protected ChatkitCore(String clientName, String deviceId) {
        super(clientName, deviceId);
    }

    /**
     * Returns the instance stored by the latest initChatkitCore call, or null if none has run yet.
     */
    public static ChatkitCore getInstance() {
        return INSTANCE;
    }

    /**
     * Both the assignment and the return happen under the class lock, and this is the only writer,
     * so the caller always gets the instance it built. Each call constructs a new core and so
     * calls nativeInitChatCore again.
     */
    public static synchronized ChatkitCore initChatkitCore(String clientName, String deviceId) {
        INSTANCE = new ChatkitCore(clientName, deviceId);
        return INSTANCE;
    }


    /**
     * A null header, body or text leaves that field unset, while flagged and edited are always
     * passed to the builder, whatever their value.
     */
    public LiveData<ChatMessages.AppCreateSessionResponse> appCreateSession(ChatMessages.Account header, ChatMessages.SessionTeam body, String text, boolean flagged, boolean edited) {
        // A new LiveData per call, so replies to separate calls never overwrite each other; the
        // anonymous callback reaches it through this final local.
        final MutableLiveData<ChatMessages.AppCreateSessionResponse> result = new MutableLiveData<>();

        ChatMessages.AppCreateSessionRequest.Builder chatMessageBuilder = ChatMessages.AppCreateSessionRequest.newBuilder();
        if (header != null) chatMessageBuilder.setHeader(header);
        if (body != null) chatMessageBuilder.setBody(body);
        if (text != null) chatMessageBuilder.setText(text);
        chatMessageBuilder.setFlagged(flagged);
        chatMessageBuilder.setEdited(edited);

        // Built once and turned into bytes, the form that nativeRequest takes.
        final ChatMessages.AppCreateSessionRequest chatMessage = chatMessageBuilder.build();
        // The boolean from requestOnUI is not checked. If the request was not sent, its callback
        // is dropped and result never receives a value.
        requestOnUI(RequestMethodNames.appCreateSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    // Runs on whatever thread delivers handleResponse, which is why postValue is
                    // used instead of setValue; postValue hands the value over to the main thread.
                    ChatMessages.AppCreateSessionResponse response = ChatMessages.AppCreateSessionResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppCreateSessionResponse, err = " + e.getMessage());
                    // Posting null on a parse failure lets observers tell a finished call with an
                    // unreadable reply apart from one still waiting.
                    result.postValue(null);
                }
            }
        });
        // Returned before any reply arrives, so observers see nothing until the callback posts.
        return result;
    }


    /**
     * Only payload is carried; a null payload leaves it unset and the request is still sent.
     */
    public LiveData<ChatMessages.AppDeleteSessionResponse> appDeleteSession(ChatMessages.Status payload) {
        final MutableLiveData<ChatMessages.AppDeleteSessionResponse> result = new MutableLiveData<>();

        ChatMessages.AppDeleteSessionRequest.Builder chatMessageBuilder = ChatMessages.AppDeleteSessionRequest.newBuilder();
        if (payload != null) chatMessageBuilder.setPayload(payload);

        final ChatMessages.AppDeleteSessionRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appDeleteSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppDeleteSessionResponse response = ChatMessages.AppDeleteSessionResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppDeleteSessionResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppDownloadTaskResultResponse> appDownloadTaskResult(boolean downloadNeeded, ChatMessages.AppDownloadTask options) {
        final MutableLiveData<ChatMessages.AppDownloadTaskResultResponse> result = new MutableLiveData<>();

        ChatMessages.AppDownloadTaskResultRequest.Builder chatMessageBuilder = ChatMessages.AppDownloadTaskResultRequest.newBuilder();
        // downloadNeeded is always written to the request's enabled field, while options, when not
        // null, goes into its user field.
        chatMessageBuilder.setEnabled(downloadNeeded);
        if (options != null) chatMessageBuilder.setUser(options);

        final ChatMessages.AppDownloadTaskResultRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appDownloadTaskResultMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppDownloadTaskResultResponse response = ChatMessages.AppDownloadTaskResultResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppDownloadTaskResultResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A messageId or count of 0 is treated as not given and is never set on the request. So an
     * explicit 0 and an omitted value cannot be told apart.
     */
    public LiveData<ChatMessages.Batch> appGetMessageList(ChatMessages.Status payload, long messageId, int count) {
        final MutableLiveData<ChatMessages.Batch> result = new MutableLiveData<>();

        ChatMessages.AppGetMessageListRequest.Builder chatMessageBuilder = ChatMessages.AppGetMessageListRequest.newBuilder();
        if (payload != null) chatMessageBuilder.setPayload(payload);
        // For example, messageId 0 with count 20 gives a request holding only count (plus any
        // payload); messageId 42 with count 0 gives only the messageId.
        if (messageId != 0) chatMessageBuilder.setMessageId(messageId);
        if (count != 0) chatMessageBuilder.setCount(count);

        final ChatMessages.AppGetMessageListRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appGetMessageListMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    // The reply is parsed as Batch, while the log text below names
                    // AppGetMessageListResponse, so search the log for that text.
                    ChatMessages.Batch response = ChatMessages.Batch.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppGetMessageListResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.EventBatch> appGetSessionList(ChatMessages.Account content) {
        final MutableLiveData<ChatMessages.EventBatch> result = new MutableLiveData<>();

        ChatMessages.AppGetSessionListRequest.Builder chatMessageBuilder = ChatMessages.AppGetSessionListRequest.newBuilder();
        // content, if not null, is the only field. The reply below is parsed as EventBatch, not a
        // type named after the request.
        if (content != null) chatMessageBuilder.setContent(content);

        final ChatMessages.AppGetSessionListRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appGetSessionListMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.EventBatch response = ChatMessages.EventBatch.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppGetSessionListResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppLogoutResponse> appLogout() {
        final MutableLiveData<ChatMessages.AppLogoutResponse> result = new MutableLiveData<>();

        // No fields are set, so the serialized payload is an empty byte array; on the Java side
        // this call differs from its siblings only by method name and response type.
        ChatMessages.AppLogoutRequest.Builder chatMessageBuilder = ChatMessages.AppLogoutRequest.newBuilder();

        final ChatMessages.AppLogoutRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appLogoutMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppLogoutResponse response = ChatMessages.AppLogoutResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppLogoutResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppMarkAllMessageAsReadResponse> appMarkAllMessageAsRead() {
        final MutableLiveData<ChatMessages.AppMarkAllMessageAsReadResponse> result = new MutableLiveData<>();

        // Same empty request shape as appLogout, under its own method name and response type.
        ChatMessages.AppMarkAllMessageAsReadRequest.Builder chatMessageBuilder = ChatMessages.AppMarkAllMessageAsReadRequest.newBuilder();

        final ChatMessages.AppMarkAllMessageAsReadRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appMarkAllMessageAsReadMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppMarkAllMessageAsReadResponse response = ChatMessages.AppMarkAllMessageAsReadResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppMarkAllMessageAsReadResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppNetworkChangedResponse> appNetworkChanged() {
        final MutableLiveData<ChatMessages.AppNetworkChangedResponse> result = new MutableLiveData<>();

        // Also sends an empty request. The method takes no argument, so nothing about the network
        // is passed from here.
        ChatMessages.AppNetworkChangedRequest.Builder chatMessageBuilder = ChatMessages.AppNetworkChangedRequest.newBuilder();

        final ChatMessages.AppNetworkChangedRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appNetworkChangedMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppNetworkChangedResponse response = ChatMessages.AppNetworkChangedResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppNetworkChangedResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppSaveMessageResponse> appSaveMessage(ChatMessages.Item profile) {
        final MutableLiveData<ChatMessages.AppSaveMessageResponse> result = new MutableLiveData<>();

        ChatMessages.AppSaveMessageRequest.Builder chatMessageBuilder = ChatMessages.AppSaveMessageRequest.newBuilder();
        // profile goes into the request's profile field and is left unset when null.
        if (profile != null) chatMessageBuilder.setProfile(profile);

        final ChatMessages.AppSaveMessageRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSaveMessageMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppSaveMessageResponse response = ChatMessages.AppSaveMessageResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSaveMessageResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppSendMessageResponse> appSendMessage(ChatMessages.Item attachment) {
        final MutableLiveData<ChatMessages.AppSendMessageResponse> result = new MutableLiveData<>();

        ChatMessages.AppSendMessageRequest.Builder chatMessageBuilder = ChatMessages.AppSendMessageRequest.newBuilder();
        // A null attachment still sends a request, just with the attachment field unset.
        if (attachment != null) chatMessageBuilder.setAttachment(attachment);

        final ChatMessages.AppSendMessageRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSendMessageMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppSendMessageResponse response = ChatMessages.AppSendMessageResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSendMessageResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppSyncEnvResponse> appSyncEnv(String title, String subtitle, ChatMessages.Contact avatar) {
        final MutableLiveData<ChatMessages.AppSyncEnvResponse> result = new MutableLiveData<>();

        ChatMessages.AppSyncEnvRequest.Builder chatMessageBuilder = ChatMessages.AppSyncEnvRequest.newBuilder();
        // Each of title, subtitle and avatar is set only when not null, so any subset of the three
        // may appear in the request.
        if (title != null) chatMessageBuilder.setTitle(title);
        if (subtitle != null) chatMessageBuilder.setSubtitle(subtitle);
        if (avatar != null) chatMessageBuilder.setAvatar(avatar);

        final ChatMessages.AppSyncEnvRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSyncEnvMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppSyncEnvResponse response = ChatMessages.AppSyncEnvResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSyncEnvResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.AppUpdateServerAddrResponse> appUpdateServerAddr(ChatMessages.Contact contact) {
        final MutableLiveData<ChatMessages.AppUpdateServerAddrResponse> result = new MutableLiveData<>();

        ChatMessages.AppUpdateServerAddrRequest.Builder chatMessageBuilder = ChatMessages.AppUpdateServerAddrRequest.newBuilder();
        // The contact argument is stored in the request's payload field, not in a field named
        // after it.
        if (contact != null) chatMessageBuilder.setPayload(contact);

        final ChatMessages.AppUpdateServerAddrRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appUpdateServerAddrMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.AppUpdateServerAddrResponse response = ChatMessages.AppUpdateServerAddrResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppUpdateServerAddrResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A null session is left unset. The reply is parsed as CloseSessionResponse.
     */
    public LiveData<ChatMessages.CloseSessionResponse> closeSession(ChatMessages.Session session) {
        final MutableLiveData<ChatMessages.CloseSessionResponse> result = new MutableLiveData<>();

        ChatMessages.CloseSessionRequest.Builder chatMessageBuilder = ChatMessages.CloseSessionRequest.newBuilder();
        if (session != null) chatMessageBuilder.setSession(session);

        final ChatMessages.CloseSessionRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.closeSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.CloseSessionResponse response = ChatMessages.CloseSessionResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.CloseSessionResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.DownloadPaymentTemplateResponse> downloadPaymentTemplate(String url) {
        final MutableLiveData<ChatMessages.DownloadPaymentTemplateResponse> result = new MutableLiveData<>();

        ChatMessages.DownloadPaymentTemplateRequest.Builder chatMessageBuilder = ChatMessages.DownloadPaymentTemplateRequest.newBuilder();
        // url is written to the request's text field; null leaves it unset.
        if (url != null) chatMessageBuilder.setText(url);

        final ChatMessages.DownloadPaymentTemplateRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.downloadPaymentTemplateMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.DownloadPaymentTemplateResponse response = ChatMessages.DownloadPaymentTemplateResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.DownloadPaymentTemplateResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.GetPaymentBigCardResponse> getPaymentBigCard(String itemJson, int scene) {
        final MutableLiveData<ChatMessages.GetPaymentBigCardResponse> result = new MutableLiveData<>();

        ChatMessages.GetPaymentBigCardRequest.Builder chatMessageBuilder = ChatMessages.GetPaymentBigCardRequest.newBuilder();
        // itemJson becomes the text field and scene the number field.
        if (itemJson != null) chatMessageBuilder.setText(itemJson);
        // Scene 0 is skipped, so passing 0 and leaving the number unset give the same request;
        // scene 3 sets number to 3.
        if (scene != 0) chatMessageBuilder.setNumber(scene);

        final ChatMessages.GetPaymentBigCardRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.getPaymentBigCardMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.GetPaymentBigCardResponse response = ChatMessages.GetPaymentBigCardResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.GetPaymentBigCardResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    public LiveData<ChatMessages.LoginResponse> login(ChatMessages.Account attribute, long timestamp, String nonce, String signature) {
        final MutableLiveData<ChatMessages.LoginResponse> result = new MutableLiveData<>();

        ChatMessages.LoginRequest.Builder chatMessageBuilder = ChatMessages.LoginRequest.newBuilder();
        // attribute, nonce and signature are skipped when null, and timestamp is skipped when 0.
        if (attribute != null) chatMessageBuilder.setAttribute(attribute);
        if (timestamp != 0) chatMessageBuilder.setTimestamp(timestamp);
        // nonce is stored in the text field and signature in the label field. For example,
        // timestamp 0 with nonce "n" and a null signature sends only text, plus any attribute.
        if (nonce != null) chatMessageBuilder.setText(nonce);
        if (signature != null) chatMessageBuilder.setLabel(signature);

        final ChatMessages.LoginRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.loginMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.LoginResponse response = ChatMessages.LoginResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.LoginResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A null session is left unset. A failed parse completes with null.
     */
    public LiveData<ChatMessages.OpenSessionResponse> openSession(ChatMessages.Session session) {
        final MutableLiveData<ChatMessages.OpenSessionResponse> result = new MutableLiveData<>();

        ChatMessages.OpenSessionRequest.Builder chatMessageBuilder = ChatMessages.OpenSessionRequest.newBuilder();
        if (session != null) chatMessageBuilder.setSession(session);

        final ChatMessages.OpenSessionRequest chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.openSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    // parseFrom reads an empty byte array as a message with every field at its
                    // default, so an empty reply still posts a non-null response.
                    ChatMessages.OpenSessionResponse response = ChatMessages.OpenSessionResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.OpenSessionResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }

}
