/*
 * A lazily created singleton holds the SDK state for the whole process. init must run first: it
 * keeps the application context, config and user, creates the image folder, starts ChatkitCore
 * with the app id and the device id, subscribes to received messages and session updates, and logs
 * in. Received items go to the one RecvMessageHandler set at the time, session updates to every
 * registered listener, and the login reply only sets serverError. openChat keeps the caller's
 * callback and starts YsServiceActivity with the team extras; getSessionList, sendMessage and
 * closeSession go straight to the core.
 */
package chat.ccsdk.com.chat.manager;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valririx.chatshell.core.ChatkitCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import chat.ChatMessages;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.viewmodel.SelfRemovingObserver;

/**
 * The chat SDK's entry: init starts the chat core for the host's user, openChat opens the
 * customer-service screen for a team. The screen reads the state kept here.
 */
public class ChatSdkManager {

    private static ChatSdkManager instance;

    public static String userId;

    private Context context;

    private ChatSessionInfo config;

    public String imageDir;

    // Picks the user's default avatar
    public int sessionId;

    // The server refused the login
    public boolean serverError;

    public ChatCallBack callBack;

    public BackToAppObserver backToAppObserver;

    public LiveData<ChatMessages.ConnectionStatus> statusLiveData;

    private RecvMessageHandler recvMessageHandler;

    private List<SessionUpdateListener> sessionListeners = new ArrayList<>();

    /**
     * synchronized so that two threads arriving first cannot each create their own instance.
     */
    public static synchronized ChatSdkManager getInstance() {
        if (instance == null) {
            instance = new ChatSdkManager();
        }
        return instance;
    }

    public void init(Context context, ChatSessionInfo config, String userId, String imageDir) {
        // The application context is kept, not the caller's, so the singleton does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
        this.config = config;
        // userId is static because the static account() builds the account of every request from
        // it.
        ChatSdkManager.userId = userId;
        this.imageDir = imageDir;
        // mkdirs returns false without error when the folder already exists, so init can be called
        // again with the same folder.
        new File(imageDir).mkdirs();
        ChatkitCore core = ChatkitCore.initChatkitCore(config.appId, Device.getDeviceId(this.context));
        statusLiveData = core.appStatusNotification();
        // Registered with observeForever and tied to no screen, so a message reaches whichever
        // handler is current; with no handler set it is dropped.
        core.getRecvMessageNotification().observeForever(new Observer<ChatMessages.Item>() {
            @Override
            public void onChanged(@Nullable ChatMessages.Item item) {
                if (recvMessageHandler != null) {
                    recvMessageHandler.onRecvMessage(item);
                }
            }
        });
        core.getSessionUpdateNotification().observeForever(new Observer<ChatMessages.Status>() {
            @Override
            public void onChanged(@Nullable ChatMessages.Status status) {
                // Iterates a copy so a listener may add or remove listeners during the call
                // without a ConcurrentModificationException.
                for (SessionUpdateListener listener : new ArrayList<>(sessionListeners)) {
                    listener.onSessionUpdate(status);
                }
            }
        });
        // The login time is Unix seconds taken from the millisecond clock by integer division;
        // e.g. 12,345 ms gives 12.
        new SelfRemovingObserver<ChatMessages.LoginResponse>(core.login(account(), System.currentTimeMillis() / 1000, null, null), null) {
            @Override
            public void onChanged(@Nullable ChatMessages.LoginResponse response) {
                super.onChanged(response);
                // A missing reply counts as a server error, as does any status kind other than Ok.
                serverError = response == null || response.getStatus().getKind() != ChatMessages.Kind.Ok;
            }
        };
    }

    /** Opens the chat with a team; sessionId may be null when not known. */
    public void openChat(Context context, String teamId, String teamName, String sessionId, ChatCallBack callBack) {
        // Only one callback is held; opening another chat replaces the previous one.
        this.callBack = callBack;
        Intent intent = new Intent(context, YsServiceActivity.class);
        intent.putExtra("team_id", teamId);
        intent.putExtra("team_name", teamName);
        // TextUtils.isEmpty covers both null and "", so the session_id extra is present only when
        // it has a value.
        if (!TextUtils.isEmpty(sessionId)) {
            intent.putExtra("session_id", sessionId);
        }
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or the platform refuses it.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public Context getContext() {
        return context;
    }

    public ChatSessionInfo getConfig() {
        return config;
    }

    public void clearCallBack() {
        callBack = null;
    }

    public void setRecvMessageHandler(RecvMessageHandler handler) {
        recvMessageHandler = handler;
    }

    public void clearRecvHandler() {
        recvMessageHandler = null;
    }

    /** Clears the handler only while it is the given one, not one a newer screen has set. */
    public void clearRecvHandler(RecvMessageHandler handler) {
        if (recvMessageHandler == handler) {
            recvMessageHandler = null;
        }
    }

    public void addSessionListener(SessionUpdateListener listener) {
        sessionListeners.add(listener);
    }

    public void removeSessionListener(SessionUpdateListener listener) {
        sessionListeners.remove(listener);
    }

    public static void getSessionList(final SessionListCallback callback, LifecycleOwner owner) {
        // With an owner, LiveData delivers only while the owner is active and drops the observer
        // when the owner is destroyed, so callback may never run if the page closes first; a null
        // batch is never passed on.
        new SelfRemovingObserver<ChatMessages.EventBatch>(ChatkitCore.getInstance().appGetSessionList(account()), owner) {
            @Override
            public void onChanged(@Nullable ChatMessages.EventBatch batch) {
                super.onChanged(batch);
                if (batch != null) {
                    callback.onSessionList(batch);
                }
            }
        };
    }

    public void sendMessage(ChatMessages.Item item, final SendMessageCallback callback) {
        // The null owner keeps the observer until the reply comes, so callback runs even after the
        // sending screen is gone.
        new SelfRemovingObserver<ChatMessages.AppSendMessageResponse>(ChatkitCore.getInstance().appSendMessage(item), null) {
            @Override
            public void onChanged(@Nullable ChatMessages.AppSendMessageResponse result) {
                super.onChanged(result);
                // An unreadable reply counts as a failed send
                callback.onSendResult(result != null ? result : ChatMessages.AppSendMessageResponse.getDefaultInstance());
            }
        };
    }

    public static void closeSession(ChatMessages.Session session) {
        ChatkitCore.getInstance().closeSession(session);
    }

    private static ChatMessages.Account account() {
        // Built fresh on each call from the static userId and the USER role.
        return ChatMessages.Account.newBuilder().setName(userId).setRole(ChatMessages.Account.Role.USER).build();
    }

    public interface ChatCallBack {
        void onResult(boolean success, String msg);
    }

    public interface BackToAppObserver {
        void onBack();
    }

    public interface RecvMessageHandler {
        void onRecvMessage(ChatMessages.Item item);
    }

    public interface SessionUpdateListener {
        void onSessionUpdate(ChatMessages.Status status);
    }

    public interface SessionListCallback {
        void onSessionList(ChatMessages.EventBatch batch);
    }

    public interface SendMessageCallback {
        void onSendResult(ChatMessages.AppSendMessageResponse result);
    }
}
