/*
 * Bridges Java and the native chat library. The constructor hands this object to
 * nativeInitChatCore, and requests go out through nativeRequest tagged with a sequence number.
 * Native code calls handleResponse with that number, or with 0 for a notification keyed by name.
 * Request callbacks sit in methodHandlers and are used once, while notification callbacks sit in
 * notificationHandlers and stay until replaced. Each notification accessor parses bytes where they
 * arrive and posts the result through uiHandler to the main thread, where it is set on a LiveData
 * the accessor created.
 */
package com.valririx.chatshell.core;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valririx.chatshell.base.Logger;
import com.valririx.chatshell.base.annotations.CalledByNative;
import com.valririx.chatshell.base.annotations.JniNamespace;

import chat.ChatMessages;

import java.util.HashMap;

@JniNamespace(value = "chat_shell")
public class ChatkitCoreBase {

    /**
     * Shared log tag, also used by ChatkitCore in this package.
     */
    static final String TAG = ChatkitCoreBase.class.getSimpleName();

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("chat-api");
    }

    /**
     * Holds pending request callbacks by seqId. An entry is removed after its first reply, or at
     * once if its request could not be sent.
     */
    private LongSparseArray<ResponseCallback> methodHandlers = new LongSparseArray<>();
    /**
     * Keyed by notification name; registering the same name again replaces the earlier callback.
     */
    private HashMap<String, ResponseCallback> notificationHandlers = new HashMap<>();

    /**
     * Starts at 1 because handleResponse treats seqId 0 as a notification, so no request may use
     * 0.
     */
    private long seqId = 1;

    /**
     * Bound to the main looper, so runnables posted to it run on the main thread.
     */
    private Handler uiHandler;

    public static native void nativeInitChatCore(ChatkitCoreBase chatkitCoreInstance, String clientName, String deviceId);

    /**
     * requestOnUI treats a false return as not sent and removes the callback it registered.
     */
    public static native boolean nativeRequest(long seqId, String method, byte[] payload);

    ChatkitCoreBase(String clientName, String deviceId) {
        // Assigned before the native core receives this object, so uiHandler is already set by
        // then.
        uiHandler = new Handler(Looper.getMainLooper());
        // Runs inside the base constructor, so a subclass's constructor body has not run yet when
        // native code receives this.
        ChatkitCoreBase.nativeInitChatCore(this, clientName, deviceId);
    }


    public LiveData<ChatMessages.AppDownloadTask> appDownloadTaskNotification() {
        // Each call replaces the stored LiveData and its handler, so a LiveData returned by an
        // earlier call stops receiving updates; call once and share the result.
        appDownloadTaskResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.startDownloadTaskType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    // Parsed on the delivering thread; a parse failure is only logged, and
                    // observers receive nothing for it.
                    final ChatMessages.AppDownloadTask message = ChatMessages.AppDownloadTask.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // setValue is allowed here because uiHandler runs this on the main
                            // thread. The field is read when the runnable runs, so the value goes
                            // to whichever LiveData is current then.
                            appDownloadTaskResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppDownloadTask, err = " + e.getMessage());
                }
            }
        });
        return appDownloadTaskResponseLiveData;
    }


    private MutableLiveData<ChatMessages.AppDownloadTask> appDownloadTaskResponseLiveData;

    public LiveData<ChatMessages.EmptyMessage> appSessionListUpdateNotification() {
        // Same replace-on-call pattern as appDownloadTaskNotification, registered under
        // sessionListUpdateType and parsed as EmptyMessage.
        appSessionListUpdateResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.sessionListUpdateType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.EmptyMessage message = ChatMessages.EmptyMessage.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appSessionListUpdateResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSessionListUpdate, err = " + e.getMessage());
                }
            }
        });
        return appSessionListUpdateResponseLiveData;
    }


    private MutableLiveData<ChatMessages.EmptyMessage> appSessionListUpdateResponseLiveData;

    public LiveData<ChatMessages.ConnectionStatus> appStatusNotification() {
        // Same pattern, keyed by appStatusNotifyType and carrying a ConnectionStatus.
        appStatusNotifyResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.appStatusNotifyType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.ConnectionStatus message = ChatMessages.ConnectionStatus.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            appStatusNotifyResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppStatusNotify, err = " + e.getMessage());
                }
            }
        });
        return appStatusNotifyResponseLiveData;
    }


    private MutableLiveData<ChatMessages.ConnectionStatus> appStatusNotifyResponseLiveData;

    public LiveData<ChatMessages.Item> getRecvMessageNotification() {
        // Same pattern, keyed by recvMessageType; each delivery carries one Item.
        recvMessageResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.recvMessageType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.Item message = ChatMessages.Item.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recvMessageResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppMessage, err = " + e.getMessage());
                }
            }
        });
        return recvMessageResponseLiveData;
    }


    private MutableLiveData<ChatMessages.Item> recvMessageResponseLiveData;

    public LiveData<ChatMessages.Status> getSessionUpdateNotification() {
        // Same pattern, keyed by sessionUpdateType; each delivery carries one Status.
        sessionUpdateResponseLiveData = new MutableLiveData<>();
        notificationHandlers.put(NotificationNames.sessionUpdateType, new ResponseCallback() {
            @Override
            public void onResponse(String method, byte[] data) {
                try {
                    final ChatMessages.Status message = ChatMessages.Status.parseFrom(data);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionUpdateResponseLiveData.setValue(message);
                        }
                    });
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "Failed to deserialize Chat.AppSession, err = " + e.getMessage());
                }
            }
        });
        return sessionUpdateResponseLiveData;
    }


    private MutableLiveData<ChatMessages.Status> sessionUpdateResponseLiveData;


    /**
     * One callback shape serves both request replies and notifications; method is the name native
     * code passed to handleResponse.
     */
    public interface ResponseCallback {
        void onResponse(String method, byte[] data);
    }

    @CalledByNative
    void handleResponse(long seqId, String method, byte[] data) {
        // seqId 0 marks a notification, and any other value is a reply to requestOnUI.
        if (seqId != 0) {
            //is request
            ResponseCallback callback = methodHandlers.get(seqId);
            // An unknown or already answered seqId finds no callback, and the reply is dropped.
            if (callback != null) {
                callback.onResponse(method, data);
                // Removed after the callback returns, so a second reply with the same seqId is
                // ignored.
                methodHandlers.remove(seqId);
            }
        } else {
            //is notification
            ResponseCallback callback = notificationHandlers.get(method);
            // Notification callbacks are never removed here, so every later notification of that
            // name reaches them too.
            if (callback != null) {
                callback.onResponse(method, data);
            }
        }
    }

    /**
     * The callback must be registered before nativeRequest, so a reply that arrives during the
     * call still finds it. For example, the first request uses seqId 1 and leaves this.seqId at 2.
     * A request that could not be sent gets no reply, so its callback is removed again.
     */
    boolean requestOnUI(String method, byte[] payload, ResponseCallback callback) {
        // Copies the counter into a local that shadows the field, so the key registered and the
        // seqId sent are the same value.
        long seqId = this.seqId;
        this.seqId++;
        methodHandlers.put(seqId, callback);
        boolean sent = ChatkitCoreBase.nativeRequest(seqId, method, payload);
        if (!sent) {
            methodHandlers.remove(seqId);
        }
        return sent;
    }
}
