package com.valririx.chatshell.core;

import android.a.b.p;
import android.a.b.r;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.b.b.t;
import com.valririx.chatshell.base.Logger;
import com.valririx.chatshell.base.annotations.CalledByNative;
import com.valririx.chatshell.base.annotations.JniNamespace;

import chat.ChatMessages;

import java.util.HashMap;

/**
 * Java side of the native chat core. It keys pending requests by seqId and notification handlers
 * by name, and dispatches what the native side sends back through handleResponse.
 */
@JniNamespace(value = "chat_shell")
public class ChatkitCoreBase {

    static final String TAG = ChatkitCoreBase.class.getSimpleName();

    static {
        // Must load before any native method in this class is called, including the one in the
        // constructor.
        System.loadLibrary("chat-api");
    }

    /**
     * Holds pending request callbacks by seqId. An entry is removed only after its first reply.
     */
    private LongSparseArray<ResponseCallback> methodHandlers = new LongSparseArray<>();
    private HashMap<String, ResponseCallback> notificationHandlers = new HashMap<>();

    /**
     * Starts at 1 because handleResponse treats seqId 0 as a notification. It is incremented with
     * no lock, so concurrent requestOnUI calls could share an id.
     */
    private long seqId = 1;

    private Handler uiHandler;

    public static native void nativeInitChatCore(ChatkitCoreBase chatkitCoreInstance, String clientName, String deviceId);

    public static native boolean nativeRequest(long seqId, String method, byte[] payload);

    ChatkitCoreBase(String clientName, String deviceId) {
        // Notification values are posted through this handler, so they are delivered on the main
        // looper.
        uiHandler = new Handler(Looper.getMainLooper());
        // Passes this instance to native code so it can call back into handleResponse.
        ChatkitCoreBase.nativeInitChatCore(this, clientName, deviceId);
    }


    /**
     * Each call replaces both the handler and the returned object. Objects returned by earlier
     * calls stop receiving values.
     */
    public p<ChatMessages.Options> appDownloadTaskNotification() {
        appDownloadTaskResponseLiveData = new r<>();
        notificationHandlers.put(NotificationNames.startDownloadTaskType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.Options message = ChatMessages.Options.parseFrom(data);
                    // Parsing runs on the calling thread. Only delivery is moved to the main
                    // thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appDownloadTaskResponseLiveData.b(message);
                        }
                    });
                } catch (t e) {
                    // A bad notification is logged and dropped. Observers receive nothing for it.
                    Logger.error(TAG, "Failed to deserialize Chat.AppDownloadTask, err = " + e.getMessage());
                }
            }
        });
        return appDownloadTaskResponseLiveData;
    }


    private r<ChatMessages.Options> appDownloadTaskResponseLiveData;

    /**
     * Same replace-on-call rule as appDownloadTaskNotification.
     */
    public p<ChatMessages.EmptyMessage> appSessionListUpdateNotification() {
        appSessionListUpdateResponseLiveData = new r<>();
        notificationHandlers.put(NotificationNames.sessionListUpdateType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.EmptyMessage message = ChatMessages.EmptyMessage.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appSessionListUpdateResponseLiveData.b(message);
                        }
                    });
                } catch (t e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSessionListUpdate, err = " + e.getMessage());
                }
            }
        });
        return appSessionListUpdateResponseLiveData;
    }


    private r<ChatMessages.EmptyMessage> appSessionListUpdateResponseLiveData;

    /**
     * Same replace-on-call rule as appDownloadTaskNotification.
     */
    public p<ChatMessages.ConnectionStatus> appStatusNotification() {
        appStatusNotifyResponseLiveData = new r<>();
        notificationHandlers.put(NotificationNames.appStatusNotifyType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.ConnectionStatus message = ChatMessages.ConnectionStatus.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appStatusNotifyResponseLiveData.b(message);
                        }
                    });
                } catch (t e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppStatusNotify, err = " + e.getMessage());
                }
            }
        });
        return appStatusNotifyResponseLiveData;
    }


    private r<ChatMessages.ConnectionStatus> appStatusNotifyResponseLiveData;

    /**
     * Same replace-on-call rule. Until this is called, incoming recv_message notifications are
     * ignored.
     */
    public p<ChatMessages.Item> getRecvMessageNotification() {
        recvMessageResponseLiveData = new r<>();
        notificationHandlers.put(NotificationNames.recvMessageType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.Item message = ChatMessages.Item.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recvMessageResponseLiveData.b(message);
                        }
                    });
                } catch (t e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppMessage, err = " + e.getMessage());
                }
            }
        });
        return recvMessageResponseLiveData;
    }


    private r<ChatMessages.Item> recvMessageResponseLiveData;

    /**
     * Same replace-on-call rule as appDownloadTaskNotification.
     */
    public p<ChatMessages.Status> getSessionUpdateNotification() {
        sessionUpdateResponseLiveData = new r<>();
        notificationHandlers.put(NotificationNames.sessionUpdateType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.Status message = ChatMessages.Status.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionUpdateResponseLiveData.b(message);
                        }
                    });
                } catch (t e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSession, err = " + e.getMessage());
                }
            }
        });
        return sessionUpdateResponseLiveData;
    }


    private r<ChatMessages.Status> sessionUpdateResponseLiveData;


    public interface ResponseCallback {
        void onResponse(String method, byte[] data);
    }

    @CalledByNative
    void handleResponse(long seqId, String method, byte[] data) {
        // A non-zero seqId is a request reply. Zero is a notification looked up by method name.
        if (seqId != 0) {
            //is request
            ResponseCallback callback = methodHandlers.get(seqId);
            if (callback != null) {
                callback.onResponse(method, data);
                // The callback is removed after it runs, so a second reply with the same seqId is
                // ignored. A reply with an unknown seqId is dropped silently.
                methodHandlers.remove(seqId);
            }
        } else {
            //is notification
            ResponseCallback callback = notificationHandlers.get(method);
            // Notifications with no registered handler are dropped.
            if (callback != null) {
                callback.onResponse(method, data);
            }
        }
    }

    /**
     * The callback must be registered before nativeRequest, so a reply that arrives during the
     * call still finds it. For example, the first request uses seqId 1 and leaves this.seqId at 2.
     */
    boolean requestOnUI(String method, byte[] payload, ResponseCallback callback) {
        long seqId = this.seqId;
        this.seqId++;
        methodHandlers.put(seqId, callback);
        return ChatkitCoreBase.nativeRequest(seqId, method, payload);
    }
}
