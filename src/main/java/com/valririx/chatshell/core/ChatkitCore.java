package com.valririx.chatshell.core;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valririx.chatshell.base.Logger;

import chat.ChatMessages;

/**
 * Thin layer over ChatkitCoreBase. Each call builds a request message from its arguments, sends it
 * under a method name from RequestMethodNames and returns a result object that receives the parsed
 * reply. Replies are handled on whatever thread calls handleResponse. They are not posted to the
 * main thread here.
 */
public class ChatkitCore extends ChatkitCoreBase {

    /**
     * Stays null until initChatkitCore runs. It is replaced, not reused, on every later init.
     */
    private static ChatkitCore INSTANCE;

    protected ChatkitCore(String clientName, String deviceId) {
        super(clientName, deviceId);
    }

    /**
     * Returns null if initChatkitCore has not been called yet.
     */
    public static ChatkitCore getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new instance, and the base constructor calls nativeInitChatCore again.
     * Holders of the old instance keep their own pending request handlers.
     */
    public static synchronized ChatkitCore initChatkitCore(String clientName, String deviceId) {
        INSTANCE = new ChatkitCore(clientName, deviceId);
        return INSTANCE;
    }


    /**
     * A null header, body or text is left unset. The two booleans are always set, including false.
     */
    public LiveData<ChatMessages.Attachment4> appCreateSession(ChatMessages.Account2 header, ChatMessages.Status2 body, String text, boolean flagged, boolean edited) {
        // Gets the parsed reply, or null if the reply bytes cannot be parsed. Callers must handle
        // the null.
        final MutableLiveData<ChatMessages.Attachment4> result = new MutableLiveData<>();

        ChatMessages.Attachment2.Builder chatMessageBuilder = ChatMessages.Attachment2.newBuilder();
        if (header != null) chatMessageBuilder.setHeader(header);
        if (body != null) chatMessageBuilder.setBody(body);
        if (text != null) chatMessageBuilder.setText(text);
        chatMessageBuilder.setFlagged(flagged);
        chatMessageBuilder.setEdited(edited);

        final ChatMessages.Attachment2 chatMessage = chatMessageBuilder.build();
        // The boolean from requestOnUI is ignored here. The result only gets a value once the
        // native side answers this seqId.
        requestOnUI(RequestMethodNames.appCreateSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Attachment4 response = ChatMessages.Attachment4.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppCreateSessionResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A null payload sends a request with no payload set. The reply is handled in the same way as
     * appCreateSession.
     */
    public LiveData<ChatMessages.Contact2> appDeleteSession(ChatMessages.Status payload) {
        final MutableLiveData<ChatMessages.Contact2> result = new MutableLiveData<>();

        ChatMessages.Group.Builder chatMessageBuilder = ChatMessages.Group.newBuilder();
        if (payload != null) chatMessageBuilder.setPayload(payload);

        final ChatMessages.Group chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appDeleteSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Contact2 response = ChatMessages.Contact2.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppDeleteSessionResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * downloadNeeded is always sent, even when false. A null options is left unset.
     */
    public LiveData<ChatMessages.ChatPage> appDownloadTaskResult(boolean downloadNeeded, ChatMessages.Options options) {
        final MutableLiveData<ChatMessages.ChatPage> result = new MutableLiveData<>();

        ChatMessages.Profile3.Builder chatMessageBuilder = ChatMessages.Profile3.newBuilder();
        chatMessageBuilder.setEnabled(downloadNeeded);
        if (options != null) chatMessageBuilder.setUser(options);

        final ChatMessages.Profile3 chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appDownloadTaskResultMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.ChatPage response = ChatMessages.ChatPage.parseFrom(data);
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
     * A count or flags of 0 is treated as not given and is never set on the request. So an
     * explicit 0 and an omitted value cannot be told apart.
     */
    public LiveData<ChatMessages.Batch> appGetMessageList(ChatMessages.Status payload, long count, int flags) {
        final MutableLiveData<ChatMessages.Batch> result = new MutableLiveData<>();

        ChatMessages.Ack.Builder chatMessageBuilder = ChatMessages.Ack.newBuilder();
        if (payload != null) chatMessageBuilder.setPayload(payload);
        if (count != 0) chatMessageBuilder.setCount(count);
        if (flags != 0) chatMessageBuilder.setFlags(flags);

        final ChatMessages.Ack chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appGetMessageListMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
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


    /**
     * A null content sends an empty request. A parse failure yields null, as in appCreateSession.
     */
    public LiveData<ChatMessages.EventBatch> appGetSessionList(ChatMessages.Account2 content) {
        final MutableLiveData<ChatMessages.EventBatch> result = new MutableLiveData<>();

        ChatMessages.Attachment5.Builder chatMessageBuilder = ChatMessages.Attachment5.newBuilder();
        if (content != null) chatMessageBuilder.setContent(content);

        final ChatMessages.Attachment5 chatMessage = chatMessageBuilder.build();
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


    /**
     * Takes no input. The request is a freshly built message with no fields set.
     */
    public LiveData<ChatMessages.ReactionMessage> appLogout() {
        final MutableLiveData<ChatMessages.ReactionMessage> result = new MutableLiveData<>();

        ChatMessages.Marker.Builder chatMessageBuilder = ChatMessages.Marker.newBuilder();

        final ChatMessages.Marker chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appLogoutMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.ReactionMessage response = ChatMessages.ReactionMessage.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppLogoutResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * Takes no input. The request carries no fields, and only the method name selects the action.
     */
    public LiveData<ChatMessages.PageResponse> appMarkAllMessageAsRead() {
        final MutableLiveData<ChatMessages.PageResponse> result = new MutableLiveData<>();

        ChatMessages.Ping.Builder chatMessageBuilder = ChatMessages.Ping.newBuilder();

        final ChatMessages.Ping chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appMarkAllMessageAsReadMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.PageResponse response = ChatMessages.PageResponse.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppMarkAllMessageAsReadResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * Takes no input. Like appLogout, it sends a message with no fields set.
     */
    public LiveData<ChatMessages.PageRequest> appNetworkChanged() {
        final MutableLiveData<ChatMessages.PageRequest> result = new MutableLiveData<>();

        ChatMessages.Empty.Builder chatMessageBuilder = ChatMessages.Empty.newBuilder();

        final ChatMessages.Empty chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appNetworkChangedMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.PageRequest response = ChatMessages.PageRequest.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppNetworkChangedResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A null profile is left unset. The reply type differs from appSendMessage, so the two cannot
     * be swapped.
     */
    public LiveData<ChatMessages.ContactInfo> appSaveMessage(ChatMessages.Item profile) {
        final MutableLiveData<ChatMessages.ContactInfo> result = new MutableLiveData<>();

        ChatMessages.NameInfo.Builder chatMessageBuilder = ChatMessages.NameInfo.newBuilder();
        if (profile != null) chatMessageBuilder.setProfile(profile);

        final ChatMessages.NameInfo chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSaveMessageMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.ContactInfo response = ChatMessages.ContactInfo.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSaveMessageResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A null attachment sends a request with no attachment field.
     */
    public LiveData<ChatMessages.Dialog2> appSendMessage(ChatMessages.Item attachment) {
        final MutableLiveData<ChatMessages.Dialog2> result = new MutableLiveData<>();

        ChatMessages.Summary.Builder chatMessageBuilder = ChatMessages.Summary.newBuilder();
        if (attachment != null) chatMessageBuilder.setAttachment(attachment);

        final ChatMessages.Summary chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSendMessageMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Dialog2 response = ChatMessages.Dialog2.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSendMessageResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * Each of title, subtitle and avatar is set only when it is non-null.
     */
    public LiveData<ChatMessages.Attachment> appSyncEnv(String title, String subtitle, ChatMessages.Contact avatar) {
        final MutableLiveData<ChatMessages.Attachment> result = new MutableLiveData<>();

        ChatMessages.Profile.Builder chatMessageBuilder = ChatMessages.Profile.newBuilder();
        if (title != null) chatMessageBuilder.setTitle(title);
        if (subtitle != null) chatMessageBuilder.setSubtitle(subtitle);
        if (avatar != null) chatMessageBuilder.setAvatar(avatar);

        final ChatMessages.Profile chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appSyncEnvMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Attachment response = ChatMessages.Attachment.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSyncEnvResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * The contact goes into the payload field of the request.
     */
    public LiveData<ChatMessages.Header> appUpdateServerAddr(ChatMessages.Contact contact) {
        final MutableLiveData<ChatMessages.Header> result = new MutableLiveData<>();

        ChatMessages.Payload2.Builder chatMessageBuilder = ChatMessages.Payload2.newBuilder();
        if (contact != null) chatMessageBuilder.setPayload(contact);

        final ChatMessages.Payload2 chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.appUpdateServerAddrMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Header response = ChatMessages.Header.parseFrom(data);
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
     * A null message is left unset. The reply is parsed as CloseSessionResponse.
     */
    public LiveData<ChatMessages.CloseSessionResponse> closeSession(ChatMessages.Message2 message) {
        final MutableLiveData<ChatMessages.CloseSessionResponse> result = new MutableLiveData<>();

        ChatMessages.CloseSessionRequest.Builder chatMessageBuilder = ChatMessages.CloseSessionRequest.newBuilder();
        if (message != null) chatMessageBuilder.setMessage(message);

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


    /**
     * The url is carried in the text field of the request.
     */
    public LiveData<ChatMessages.PayloadMessage> downloadPaymentTemplate(String url) {
        final MutableLiveData<ChatMessages.PayloadMessage> result = new MutableLiveData<>();

        ChatMessages.TextMessage.Builder chatMessageBuilder = ChatMessages.TextMessage.newBuilder();
        if (url != null) chatMessageBuilder.setText(url);

        final ChatMessages.TextMessage chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.downloadPaymentTemplateMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.PayloadMessage response = ChatMessages.PayloadMessage.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.DownloadPaymentTemplateResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * itemJson goes into the text field. A scene of 0 is treated as not given and is not set.
     */
    public LiveData<ChatMessages.Packet> getPaymentBigCard(String itemJson, int scene) {
        final MutableLiveData<ChatMessages.Packet> result = new MutableLiveData<>();

        ChatMessages.Greeting.Builder chatMessageBuilder = ChatMessages.Greeting.newBuilder();
        if (itemJson != null) chatMessageBuilder.setText(itemJson);
        if (scene != 0) chatMessageBuilder.setNumber(scene);

        final ChatMessages.Greeting chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.getPaymentBigCardMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Packet response = ChatMessages.Packet.parseFrom(data);
                    result.postValue(response);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.GetPaymentBigCardResponse, err = " + e.getMessage());
                    result.postValue(null);
                }
            }
        });
        return result;
    }


    /**
     * A timestamp of 0 is not set. nonce goes into the text field and signature into the label
     * field.
     */
    public LiveData<ChatMessages.LoginResponse> login(ChatMessages.Account2 attribute, long timestamp, String nonce, String signature) {
        final MutableLiveData<ChatMessages.LoginResponse> result = new MutableLiveData<>();

        ChatMessages.Session.Builder chatMessageBuilder = ChatMessages.Session.newBuilder();
        if (attribute != null) chatMessageBuilder.setAttribute(attribute);
        if (timestamp != 0) chatMessageBuilder.setTimestamp(timestamp);
        if (nonce != null) chatMessageBuilder.setText(nonce);
        if (signature != null) chatMessageBuilder.setLabel(signature);

        final ChatMessages.Session chatMessage = chatMessageBuilder.build();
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
     * A null preferences is left unset. A failed parse completes with null.
     */
    public LiveData<ChatMessages.Avatar> openSession(ChatMessages.Message2 preferences) {
        final MutableLiveData<ChatMessages.Avatar> result = new MutableLiveData<>();

        ChatMessages.Profile2.Builder chatMessageBuilder = ChatMessages.Profile2.newBuilder();
        if (preferences != null) chatMessageBuilder.setPreferences(preferences);

        final ChatMessages.Profile2 chatMessage = chatMessageBuilder.build();
        requestOnUI(RequestMethodNames.openSessionMethod, chatMessage.toByteArray(), new ChatkitCoreBase.ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    ChatMessages.Avatar response = ChatMessages.Avatar.parseFrom(data);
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
