/*
 * Runs a customer-service chat screen for the team named in the launching intent: it finds or
 * creates that team's session, loads its history, and shows sent and received messages in a
 * RecyclerView. Startup sets up the view model, views and emoji popup, then runs the session list
 * lookup, which leads either to recent history and openSessionFromServer or to createChatSession;
 * the receive handler and session listener are registered with ChatSdkManager afterwards. The
 * messages list backs the adapter: history is prepended, sends append a temporary row that the
 * result replaces, and received items are appended if their id is new. Scrolling up pages older
 * history from startMessageId while autoDownload holds.
 */
package chat.ccsdk.com.chat.activity;

import android.Manifest;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.ChatMessages;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.vm.YsServiceVM;
import chat.ccsdk.com.chat.adapter.ChatAdapter;
import chat.ccsdk.com.chat.bean.BigCardInfo;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.FileUtils;
import chat.ccsdk.com.chat.utils.LogUtil;
import chat.ccsdk.com.chat.utils.StatusBarUtils;
import chat.ccsdk.com.chat.utils.ThrottledClickListener;
import chat.ccsdk.com.chat.utils.permission.PermissionCallback;
import chat.ccsdk.com.chat.utils.permission.PermissionHelper;
import chat.ccsdk.com.chat.utils.net.NetActivity;
import chat.ccsdk.com.chat.utils.net.NetworkUtils;
import chat.ccsdk.com.chat.view.dialog.ConfirmDialog;
import chat.ccsdk.com.chat.view.swipeback.SwipeBackLayout;
import chat.ccsdk.com.chat.viewmodel.SelfRemovingObserver;

import com.valririx.chatshell.core.ChatkitCore;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.SizeFilter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class YsServiceActivity extends NetActivity implements View.OnClickListener {

    private static final String TAG = "YsServiceActivity";

    private LinearLayout inputLayout;

    private TextView sendButton;

    private ImageView moreButton;

    private ImageView emojiButton;

    private EmojiEditText inputEdit;

    private LinearLayout moreLayout;

    private RecyclerView messageList;

    private TextView titleView;

    private SwipeBackLayout swipeBackLayout;

    private LinearLayoutManager layoutManager;

    private ChatAdapter messageAdapter;

    private LinearLayout emptyLayout;

    private PermissionHelper permissionHelper;

    private ChatSessionInfo userInfo;

    /**
     * Request code shared by the gallery picker and the camera capture; onActivityResult handles
     * both the same way, sending each returned path as an image.
     */
    private static final int REQUEST_CODE_PICK = 23;

    // 用户进入本界面时候获取到的session状态
    private ChatMessages.Status sessionStatus;

    /**
     * Session attached to outgoing messages and passed to openSession and closeSession; it comes
     * from the intent's session_id, a matched session list entry or a created session, and stays
     * null until one of these succeeds, in which case sends go out without a session.
     */
    private ChatMessages.Session sessionMessage;

    private RelativeLayout rootLayout;

    private LinearLayout extraLayout;

    private LinearLayout quickWordsContainer;

    private int messageSeq;

    private ChatMessages.Message.ContentType lastContentType;

    /**
     * Rows shown by the adapter, oldest first; history is inserted at index 0, sent and received
     * messages are appended, and setItems is handed this same list.
     */
    private List<ChatItem> messages = new ArrayList<>();

    /**
     * Session key passed to appCreateSession; handleSessionList fills it from the configured
     * sessionKey while it is still empty.
     */
    private String defaultSessionKey = "";

    public EmojiPopup emojiPopup;

    private ImageView loadingImage;

    private ConfirmDialog dialog;

    /**
     * True while a history request is in flight, so the scroll and touch triggers don't start a
     * second page request on top of it.
     */
    private boolean loadingHistory = false;

    /**
     * Id of the oldest loaded item, the anchor from which the next backward page is requested;
     * each history result moves it to that page's first item.
     */
    private long startMessageId;

    private String sessionId;

    private String teamId;

    /**
     * Set by createChatSession when the new session already has a last message; after the initial
     * history load it makes the page register the receive handler directly instead of calling
     * openSessionFromServer.
     */
    private boolean needsHistorySync = false;

    /**
     * Team chat title used as the base of the title bar, to which connecting or error texts are
     * appended.
     */
    private String sessionTitle = "";

    /**
     * Set once the first message is shown, so the adapter's time margin is enabled a single time.
     */
    boolean introShown = false;

    /**
     * Suffixes cycled by the loading timer, one every 500 ms, in this order.
     */
    private int[] connectingTexts = {R.string.net_connecting,
            R.string.net_connecting2,
            R.string.net_connecting3};

    /**
     * Carries keyboard-open events from the layout listener to the observer registered in
     * bindListeners, which scrolls to the last row; postValue delivers on the main thread and the
     * observer only receives while the page is active.
     */
    private MutableLiveData<Void> layoutChangeTrigger = new MutableLiveData<>();

    /**
     * Treats a rise of the list's bottom edge by more than 15% of the root view height as the soft
     * keyboard opening: with a 2000 px root the bottom must move up by more than 300 px. An empty
     * list is skipped because there is no last row to scroll to.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // 软键盘弹起时滚动到底部
            if (oldBottom - bottom > v.getRootView().getHeight() * 0.15) {
                if (messages.size() > 0) {
                    layoutChangeTrigger.postValue(null);
                }
            }
        }
    };


    /**
     * Selects what the Connecting state shows in observeConnection: false starts the loading
     * animation, true only resets the title; onNetError sets it back to false.
     */
    private boolean reconnecting = false;

    /**
     * Index into connectingTexts, wrapped back to 0 once it reaches 3.
     */
    private int connectingIndex = 0;

    /**
     * Non-null while the connecting title animation runs; showLoading creates it at most once and
     * hideLoading cancels and clears it.
     */
    private Timer loadingTimer;

    /**
     * Set by sendTextMessage so the next sendMessageItem scrolls to the end even when the list was
     * not at the bottom; cleared as soon as it is used.
     */
    private boolean scrollOnSend = false;

    private View shadowView;
    // 当前是否停留在列表底部
    private boolean atBottom;

    // 当前底部展示消息 position
    private int lastVisiblePosition;

    /**
     * Loads an older page when the finger drags downward while the first row is already visible,
     * so a pull at the very top still asks for more. Every touch also hides the keyboard and the
     * more panel, and returning false leaves the actual scrolling to the RecyclerView.
     */
    private class ScrollTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentY = event.getY();
                    // A larger y than at ACTION_DOWN means the finger moved down; scrollState must
                    // also be DRAGGING, as last recorded by HistoryScrollListener.
                    if (currentY - touchStartY > 0 && scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        if (layoutManager.findFirstVisibleItemPosition() == 0 && !loadingHistory && viewModel.autoDownload) {
                            loadHistory(startMessageId, 12, true);
                        }
                    }
                    break;
            }
            FileUtils.hideKeyboard(YsServiceActivity.this);
            moreLayout.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Y of the last ACTION_DOWN, compared against each ACTION_MOVE.
     */
    private float touchStartY;

    /**
     * Enables the adapter's time margin the first time the list holds a message, reached from both
     * sending and receiving.
     */
    private void showHintOnce() {
        if (!introShown && messages.size() > 0) {
            LogUtil.debug("cc-chat", "activity中走了让其显示20dp的操作");
            introShown = true;
            messageAdapter.enableTimeMargin();
        }
    }

    /**
     * Latest RecyclerView scroll state, written by HistoryScrollListener and read by
     * ScrollTouchListener.
     */
    private int scrollState;

    /**
     * Prefetches older history while scrolling up and records the last visible row that
     * updateAtBottom compares against.
     */
    private class HistoryScrollListener extends RecyclerView.OnScrollListener {

        private LinearLayoutManager layoutManager;

        HistoryScrollListener(LinearLayoutManager manager) {
            layoutManager = manager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!loadingHistory && viewModel.autoDownload) {
                // Negative dy means the content moves toward older rows; when the first visible
                // index is 0, 1 or 2, 12 older items are requested from startMessageId.
                if (dy < 0) {
                    if (layoutManager.findFirstVisibleItemPosition() < 3) {
                        loadHistory(startMessageId, 12, true);
                    }
                }
            }
            // Read through the activity's own layoutManager field, which is the same instance
            // passed to the constructor in initViews.
            lastVisiblePosition = YsServiceActivity.this.layoutManager.findLastVisibleItemPosition();
        }
    }

    /**
     * Binds the views, sets up a vertical list with an empty adapter, and wires click, scroll and
     * touch listeners; rootLayout and inputEdit found here are needed by initEmojiKeyboard, which
     * initAll calls afterwards.
     */
    private void initViews() {
        permissionHelper = new PermissionHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        titleView = findViewById(R.id.custom_service_title);
        emptyLayout = findViewById(R.id.ll_empty_message);
        loadingImage = findViewById(R.id.iv_loading);
        messageList = findViewById(R.id.rv_msg);
        extraLayout = findViewById(R.id.exploay);
        quickWordsScroll = findViewById(R.id.hsv_container);
        inputLayout = findViewById(R.id.rl_input);
        inputEdit = findViewById(R.id.et_sendmessage);
        emojiButton = findViewById(R.id.btn_im_emoji);
        sendButton = findViewById(R.id.btn_im_send);
        moreLayout = findViewById(R.id.ll_more);
        moreButton = findViewById(R.id.iv_im_more);
        quickWordsContainer = findViewById(R.id.ll_container);

        messageAdapter = new ChatAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);
        messageAdapter.setItems(null);

        TextView left = findViewById(R.id.tv_im_back);
        ImageView leftIcon = findViewById(R.id.iv_im_back);
        LinearLayout cameraButton = findViewById(R.id.iv_take_picture);
        LinearLayout picButton = findViewById(R.id.iv_picture);
        left.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        picButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        bindListeners();
        messageList.addOnScrollListener(new HistoryScrollListener(layoutManager));
        messageList.setOnTouchListener(new ScrollTouchListener());
        shadowView = findViewById(R.id.view_shadow);
    }

    /**
     * Attaches the emoji popup to rootLayout and inputEdit, swapping the emoji button to the
     * keyboard icon while the popup shows and back to the emoji icon when it closes.
     */
    private void initEmojiKeyboard() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout)
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.sl_soft_edit);
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.mipmap.ic_custim_service_emoji);
                    }
                })
                .build(inputEdit);

    }

    private void bindListeners() {
        sendButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        inputEdit.setOnClickListener(this);
        // Focusing the input closes the more panel and restores the emoji icon; losing focus hides
        // the keyboard.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    moreLayout.setVisibility(View.GONE);
                    emojiButton.setImageResource(R.mipmap.ic_custim_service_emoji);
                } else {
                    FileUtils.hideKeyboard(YsServiceActivity.this);
                }
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Exactly one of the more and send buttons is visible: send while there is text,
                // more when the input is empty, so empty text can't be sent from the button.
                if (!TextUtils.isEmpty(text)) {
                    moreButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FileUtils.hideKeyboard(YsServiceActivity.this);
                moreLayout.setVisibility(View.GONE);
                return false;
            }
        });
        // Scroll requests from the layout listener arrive here on the main thread.
        layoutChangeTrigger.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void v) {
                scrollToBottom();
            }
        });
    }

    /**
     * Requests the permissions for the chosen type and, once granted, opens Matisse: type 1 picks
     * up to 9 images from the gallery, type 0 takes a photo through the package's fileProvider
     * authority. Both return with REQUEST_CODE_PICK. A permanent refusal goes to
     * onPermissionRefused, a plain one shows a toast.
     */
    private void requestPermissionsAndPick(final int type) {
        permissionHelper.request(permissionsFor(type), new PermissionCallback() {
            @Override
            public void onGranted() {
                // Any type other than 0 or 1 asks for the camera permission set but opens nothing
                // once granted.
                if (type == 1) {
                    // SizeFilter(320, 320, 5 * 1024 * 1024) limits picks to at least 320x320
                    // pixels and at most 5,242,880 bytes; maxOriginalSize is given in megabytes.
                    Matisse.from(YsServiceActivity.this)
                            .choose(MimeType.ofImage(), false)
                            .showSingleMediaType(true)
                            .countable(true)
                            .addFilter(new SizeFilter(320, 320, 5 * 1024 * 1024))
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                            .maxSelectable(9)
                            .originalEnable(true)
                            .maxOriginalSize(10)
                            .thumbnailScale(0.85f)
                            .autoHideToolbarOnSingleTap(true)
                            .imageEngine(new GlideEngine())
                            .forResult(REQUEST_CODE_PICK);
                } else if (type == 0) {
                    // 拍照
                    Matisse.from(YsServiceActivity.this)
                            .choose(MimeType.ofImage(), true)
                            .capture(true)
                            .captureStrategy(new CaptureStrategy(true,
                                    getPackageName() + ".fileProvider",
                                    "test"))
                            .forResult(REQUEST_CODE_PICK);
                }
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                Toast.makeText(YsServiceActivity.this, R.string.permission_request_denied, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNeverAskAgain(List<String> deniedPermissions) {
                onPermissionRefused();
            }

        });
    }


    /**
     * Requests needCount items around startMessageId; backward requests pass the id unchanged,
     * others pass startMessageId + 1. Only an Ok batch is shown, and loadingHistory is cleared
     * whatever the result, so a failed page can be requested again on the next scroll.
     */
    private void loadHistory(final long startMessageId, final int needCount, final boolean backward) {
        loadingHistory = true;
        new SelfRemovingObserver<ChatMessages.Batch>(ChatkitCore.getInstance().appGetMessageList(sessionStatus, backward ? startMessageId : startMessageId + 1, needCount), this) {
            @Override
            public void onChanged(@Nullable ChatMessages.Batch batch) {
                if (batch != null) {
                    if (batch.getStatus().getKind() == ChatMessages.Kind.Ok) {
                        showHistoryMessages(batch, backward, needCount);
                    }
                }
                super.onChanged(batch);
                loadingHistory = false;
            }
        };
    }

    /**
     * Prepends one backward page: big-card-list items are skipped, ids already in messages are
     * dropped, and a page shorter than needCount, or an empty one, turns autoDownload off so
     * paging stops.
     */
    private void showHistoryMessages(ChatMessages.Batch batch, boolean backward, int needCount) {
        emptyLayout.setVisibility(View.GONE);
        LogUtil.debug("cc-chat", "showHistoryMessage");
        List<ChatItem> newMessages = new ArrayList<>();
        if (batch.getItemList().size() > 0) {
            startMessageId = batch.getItem(0).getId();
            if (batch.getItemList().size() < needCount) {
                viewModel.autoDownload = false;
            }
            for (int i = 0; i < batch.getItemList().size(); i++) {
                if (batch.getItemList().get(i).getAttachment().getType() != ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST) {
                    addMessageIfAbsent(newMessages, new ChatItem(batch.getItem(i)));
                }
            }
            // 还有更早的消息时，首条消息存为支付信息并从列表移除
            if (viewModel.autoDownload && newMessages.size() >= 2) {
                // With 12 requested and 12 new rows, row 0 goes to viewModel.paymentInfo, the next
                // page anchors on row 1, and 11 rows are inserted.
                viewModel.paymentInfo = newMessages.get(0);
                startMessageId = newMessages.get(1).item.getId();
                newMessages.remove(0);
            }
            // Rows go in at the front, so positions 0 to newMessages.size() - 1 are new and the
            // row previously at 0 now sits at newMessages.size(), which is re-bound with
            // notifyItemChanged.
            messages.addAll(0, newMessages);
            messageAdapter.setItems(messages);
            messageAdapter.notifyItemRangeInserted(0, newMessages.size());
            messageAdapter.notifyItemChanged(newMessages.size());
        } else {
            viewModel.autoDownload = false;
        }
    }

    /**
     * Sends a temporary row through ChatSdkManager and, when the result arrives, replaces that row
     * in place if it is still in messages: a successful result with a non-zero id puts the
     * server's message there, any other result rebuilds the row with the same type, timestamp and
     * item but 1 as the third argument.
     */
    private void refreshMessageStatus(final ChatItem item) {
        if (item == null) return;
        ChatSdkManager.getInstance().sendMessage(item.item, new ChatSdkManager.SendMessageCallback() {
            @Override
            public void onSendResult(ChatMessages.AppSendMessageResponse result) {
                // The row may have left the list before the result arrives; then nothing is
                // changed.
                if (messages.contains(item)) {
                    int index = messages.indexOf(item);
                    if (result.getSuccess() && result.getAttachment().getId() != 0) {
                        messages.set(index, new ChatItem(result.getAttachment()));
                    } else {
                        messages.set(index, new ChatItem(item.type, item.timestamp, 1, item.item));
                    }
                    messageAdapter.notifyItemChanged(index);
                }
            }
        });
    }

    /**
     * While ChatSdkManager reports a server error the given title is ignored and sessionTitle plus
     * the error text is shown, so the loading timer's connecting texts are not shown either.
     */
    public void updateTitle(String title) {
        if (ChatSdkManager.getInstance().serverError) {
            titleView.setText(sessionTitle + getString(R.string.net_err));
        } else {
            titleView.setText(title);
        }
    }

    /**
     * Keeps at most one dialog by dismissing the previous one first. With shouldStop, confirming
     * leaves the page through onExit.
     */
    private void showDialog(String message, boolean shouldStop) {
        if (dialog != null) {
            dialog.dismissDialog();
        }
        dialog = new ConfirmDialog.Builder(this).setMessage(message).build();
        if (shouldStop) {
            dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    onExit();
                }
            });
        }
        dialog.show();
    }

    /**
     * Adds newMessage to newMessages unless an item with the same id is already in messages.
     * updateAtBottom runs before the add, so atBottom reflects the size before this row: 10 rows
     * with row 9 visible gives true.
     */
    private void addMessageIfAbsent(List<ChatItem> newMessages, ChatItem newMessage) {
        if (newMessage == null) return;
        for (ChatItem item : messages) {
            if (newMessage.item.getId() == item.item.getId()) {
                return;
            }
        }
        updateAtBottom();
        newMessages.add(newMessage);
    }


    // 先进行消息id判断是否已添加
    // 添加消息
    private void onReceiveMessage(ChatMessages.Item item) {
        // The row is appended to messages itself; when the list was at its end before the append
        // it scrolls to the new last row, otherwise it only refreshes the adapter without moving.
        addMessageIfAbsent(messages, new ChatItem(item));
        messageAdapter.setItems(messages);
        if (atBottom) {
            layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Type 1 (gallery) needs only storage read and write; type 0 and any other value also need the
     * camera.
     */
    private String[] permissionsFor(int type) {
        String[] permissions;
        switch (type) {
            case 1:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                break;
            case 0:
            default:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                break;
        }
        return permissions;
    }

    // 发送文本 图片 统一入口
    private void sendMessageItem(final ChatMessages.Item message) {
        // Clears the input, records whether the list is at its end, then appends a temporary row
        // stamped with the current time in seconds before the send starts, so the message shows at
        // once.
        inputEdit.setText("");
        updateAtBottom();
        final ChatItem tempItem = new ChatItem(0, System.currentTimeMillis() / 1000, message);
        messages.add(tempItem);
        messageAdapter.setItems(messages);
        // Text sends force the scroll through scrollOnSend; image sends scroll only when the list
        // was already at the bottom.
        if (atBottom || scrollOnSend) {
            scrollOnSend = false;
            layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
        // refreshMessageStatus later swaps this tempItem for the send result, finding it in
        // messages by equality.
        refreshMessageStatus(tempItem);
        showHintOnce();
    }

    private HorizontalScrollView quickWordsScroll;


    /**
     * Inflates one quick-word chip with quickWordsContainer's layout params without attaching it;
     * tapping it sends its text as a text message through ThrottledClickListener's onSingleClick.
     */
    private View createQuickWordView(final String text) {
        View quickWordView = getLayoutInflater().inflate(R.layout.item_quick_words, quickWordsContainer, false);
        ((TextView) quickWordView.findViewById(R.id.tv_bottom_message)).setText(text);
        quickWordView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendTextMessage(text);
            }
        });
        return quickWordView;
    }

    /**
     * Builds an IMAGE message carrying only the local file path and the user as sender, plus the
     * session when one is known.
     */
    private void sendImageMessage(String imageUrl) {
        if (sessionMessage != null) {
            sendMessageItem(ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder()
                    .setType(ChatMessages.Message.ContentType.IMAGE).setSession(sessionMessage)
                    .setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build())
                    .build()).setMediaLocalPath(imageUrl).build());
        } else {
            sendMessageItem(ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder().setType(ChatMessages.Message.ContentType.IMAGE)
                    .setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build())
                    .build()).setMediaLocalPath(imageUrl).build());
        }
    }

    /**
     * Images that FileUtils.isLargeFile flags are compressed with Luban into the SDK image
     * directory, skipping files under 100 KB, and the compressed file is sent; others are copied
     * to a generated path with the same extension and the copy is sent. A failed compression or
     * copy sends nothing.
     */
    private void sendImageFile(final @NonNull String filePath) {
        File imageFile = new File(filePath);
        if (FileUtils.isLargeFile(imageFile.getAbsolutePath())) {
            Luban.with(this)
                    .load(imageFile)
                    .ignoreBy(100)
                    .setTargetDir(ChatSdkManager.getInstance().imageDir)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            sendImageMessage(file.getAbsoluteFile().toString());
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    }).launch();
        } else {
            String imagePath = FileUtils.generateImagePath(FileUtils.getFileExtension(imageFile.getAbsolutePath()));
            if (FileUtils.copyFileByPath(imageFile.getAbsolutePath(), imagePath)) {
                sendImageMessage(imagePath);
            }
        }
    }

    /**
     * Runs the view model setup, then the views, and the emoji popup last because it needs
     * rootLayout and inputEdit from initViews.
     */
    private void initAll() {
        initViewModel();
        initViews();
        initEmojiKeyboard();
    }


    private YsServiceVM viewModel;

    /**
     * Hooks the view model's three streams: loading drives the spinner and title, a success event
     * opens BigCardActivity with the card ids the view model holds, and an error message shows a
     * dialog that does not exit.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(YsServiceVM.class);
        viewModel.loadingLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean loading) {
                if (loading) {
                    showLoading();
                } else {
                    hideLoading();
                }
            }
        });
        viewModel.successEvent.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(@Nullable Void aVoid) {
                Intent intent = new Intent(YsServiceActivity.this, BigCardActivity.class);
                intent.putExtra("payment_merchant_id", viewModel.cardId);
                intent.putExtra("payment_type_id", viewModel.cardType);
                intent.putExtra("payment_template_id", viewModel.templateId);
                startActivity(intent);
            }
        });
        viewModel.errorEvent.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String msg) {
                showDialog(msg, false);
            }
        });
    }

    /**
     * Reads session_id, team_id and team_name from the intent. A session_id opens that session
     * straight away; the session list lookup runs in both cases to find or create the team's
     * session.
     */
    private void initSession() {
        userInfo = ChatSdkManager.getInstance().getConfig();
        sessionId = getIntent().getStringExtra("session_id");
        teamId = getIntent().getStringExtra("team_id");
        viewModel.teamTitle = getIntent().getStringExtra("team_name");
        if (getIntent() != null && !TextUtils.isEmpty(sessionId)) {
            sessionMessage = ChatMessages.Session.newBuilder().setId(sessionId).build();
            openSessionFromServer();
        }
        initChatSession();

    }

    /**
     * Shows the error title at once when offline, then maps each connection status: with network,
     * Connecting shows the loading animation unless reconnecting, while Connected and Error stop
     * it and set the plain or error title; without network each status gives the error title.
     */
    private void observeConnection() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            updateTitle(sessionTitle + getString(R.string.net_err));
        }
        ChatSdkManager.getInstance().statusLiveData.observe(this, new Observer<ChatMessages.ConnectionStatus>() {
            @Override
            public void onChanged(ChatMessages.ConnectionStatus connectionStatus) {
                if (NetworkUtils.isNetworkAvailable(YsServiceActivity.this)) {
                    if (connectionStatus.getState() == ChatMessages.ConnectionStatus.State.Connecting) {
                        if (!reconnecting) {
                            showLoading();
                        } else {
                            updateTitle(sessionTitle);
                        }
                    } else if (connectionStatus.getState() == ChatMessages.ConnectionStatus.State.Connected) {
                        hideLoading();
                        updateTitle(sessionTitle);
                    } else if (connectionStatus.getState() == ChatMessages.ConnectionStatus.State.Error) {
                        hideLoading();
                        updateTitle(sessionTitle + getString(R.string.net_err));
                    }
                } else {
                    hideLoading();
                    updateTitle(sessionTitle + getString(R.string.net_err));
                }
            }
        });
    }

    /**
     * Fetches the session list; on an Ok batch handleSessionList either picks up the team's
     * session, loading its history, or asks for a new one, and only then starts observing the
     * connection. A non-Ok batch leads nowhere further.
     */
    private void initChatSession() {
        ChatSdkManager.getSessionList(new ChatSdkManager.SessionListCallback() {
            @Override
            public void onSessionList(ChatMessages.EventBatch batch) {
                if (batch.getStatus().getKind() == ChatMessages.Kind.Ok) {
                    // 从列表中取出数据，筛选相应的数据并加载
                    boolean needToCreateSession = handleSessionList(batch);
                    if (needToCreateSession) {
                        createChatSession();
                    }
                    observeConnection();
                }
            }
        }, this);
    }

    /**
     * Pages from one past the last message's id, asking for max(unread, 12) + 1 items: 5 unread
     * asks for 13, 30 unread asks for 31.
     */
    private void loadRecentHistory() {
        startMessageId = sessionStatus.getLastMessage().getId();
        LogUtil.debug("cc-chat", "openSession - mStartMessageId =" + startMessageId);
        loadInitialHistory(startMessageId + 1, Math.max(sessionStatus.getUnread(), 12) + 1);
    }

    // 首条未读消息的 id
    private String firstUnreadMessageId;

    /**
     * Creates a session for the current user with the intent's team and defaultSessionKey. On Ok
     * it reports success, stores session, title and avatar, and listens for session changes; a
     * session with a last message loads 12 items and sets needsHistorySync, one without goes
     * straight to listening. On failure it reports the server's message and hides the keyboard.
     */
    private void createChatSession() {
        ChatkitCore.getInstance().appCreateSession(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build(),
                ChatMessages.SessionTeam.newBuilder().setId(teamId).setTitle(viewModel.teamTitle).build(), defaultSessionKey, true, true).observe(YsServiceActivity.this, new Observer<ChatMessages.AppCreateSessionResponse>() {
            @Override
            public void onChanged(@Nullable final ChatMessages.AppCreateSessionResponse response) {
                if (response.getStatus().getKind() == ChatMessages.Kind.Ok) {
                    LogUtil.debug("cc-chat", "createChatSession - response = " + response.getSession().toString());
                    // 获取到 session
                    onSessionResult(true, "create session success!");
                    sessionId = response.getSession().getSession().getId();
                    sessionMessage = response.getSession().getSession();
                    sessionStatus = response.getSession();
                    viewModel.teamAvatarUrl = sessionStatus.getSession().getTeam().getAvatarUrl();
                    sessionTitle = sessionStatus.getSession().getTeam().getChatTitle();
                    viewModel.teamTitle = sessionTitle;
                    updateTitle(sessionTitle);
                    listenSessionChanges();
                    if (sessionStatus.hasLastMessage()) {
                        needsHistorySync = true;
                        loadInitialHistory(sessionStatus.getLastMessage().getId() + 1, 12);
                    } else {
                        listenForMessages();
                    }
                } else {
                    onSessionResult(false, response.getStatus().getMessage());
                    ChatUtils.hideKeyboard(inputEdit, YsServiceActivity.this);
                }
            }
        });
    }

    private ChatSdkManager.RecvMessageHandler messageHandler;

    /**
     * Registers this page's receive handler with ChatSdkManager, keeping the reference so
     * onDestroy can clear this exact handler. Only items whose session id matches sessionId,
     * ignoring case, are handled.
     */
    private void listenForMessages() {
        // 监听收到的消息
        messageHandler = new ChatSdkManager.RecvMessageHandler() {
            @Override
            public void onRecvMessage(final ChatMessages.Item item) {
                if (item != null && item.getReaction() != null) {
                    LogUtil.debug("cc-chat", "addMessageReceiveListener - response  messageId =" + item.getAttachment().getId() + "\n content = " + item.getAttachment().getText());
                    if (item.getAttachment().getSession().getId().equalsIgnoreCase(sessionId)) {
                        // A big-card list is not shown as a row: its JSON text is parsed with Gson
                        // into viewModel.bigCardInfo and the quick-word chips are rebuilt from it.
                        if (item.getAttachment().getType() == ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST) {
                            viewModel.bigCardInfo = new Gson().fromJson(item.getAttachment().getText(), BigCardInfo.class);
                            // 快捷回复
                            showQuickWords();
                            messageAdapter.notifyDataSetChanged();
                        } else {
                            messageSeq = item.getAttachment().getStatusValue();

                            // Every other item goes through onReceiveMessage, which drops ids
                            // already shown.
                            onReceiveMessage(item);

                            showHintOnce();

                            lastContentType = item.getAttachment().getType();
                        }

                    }
                }
            }
        };
        ChatSdkManager.getInstance().setRecvMessageHandler(messageHandler);
    }

    // 监听会话信息变化，更新标题
    private void listenSessionChanges() {
        // The previous listener is removed first, so the calls from createChatSession and
        // openSessionFromServer leave just one registered.
        ChatSdkManager.getInstance().removeSessionListener(sessionUpdateListener);
        sessionUpdateListener = new ChatSdkManager.SessionUpdateListener() {
            @Override
            public void onSessionUpdate(ChatMessages.Status status) {
                // sessionTitle takes the new chat title on each matching update, but rows and
                // title are redrawn only when title or avatar differ from what the view model
                // holds.
                if (status != null && sessionId.equals(status.getSession().getId())) {
                    sessionTitle = status.getSession().getTeam().getChatTitle();
                    if (!TextUtils.equals(viewModel.teamTitle, sessionTitle) || !TextUtils.equals(viewModel.teamAvatarUrl, status.getSession().getTeam().getAvatarUrl())) {
                        viewModel.teamAvatarUrl = status.getSession().getTeam().getAvatarUrl();
                        viewModel.teamTitle = sessionTitle;
                        messageAdapter.notifyDataSetChanged();
                        updateTitle(sessionTitle);
                    }
                }
            }
        };
        ChatSdkManager.getInstance().addSessionListener(sessionUpdateListener);
    }

    private ChatSdkManager.SessionUpdateListener sessionUpdateListener;

    /**
     * Loads the first pages backward from startMessageId, prepending rows and repeating with the
     * remaining count while autoDownload stays on and too few new rows came in. Example: needCount
     * 13 and 13 items including two big-card lists give 11 rows, so 2 more are requested from the
     * new oldest id. Once enough rows are in, the first row becomes the payment info when more
     * history remains, the list scrolls to the latest or first unread row, and the session is
     * opened or the receive handler registered.
     */
    public void loadInitialHistory(final long startMessageId, final int needCount) {
        loadingHistory = true;
        new SelfRemovingObserver<ChatMessages.Batch>(ChatkitCore.getInstance().appGetMessageList(sessionStatus, startMessageId, needCount), this) {
            @Override
            public void onChanged(@Nullable ChatMessages.Batch batch) {
                if (batch != null) {
                    if (batch.getStatus().getKind() == ChatMessages.Kind.Ok) {
                        LogUtil.debug("cc-chat", "initHistoryData - response - startMessageId=" + startMessageId + "\n needCount =" + needCount + "\n MessageListList.size = " + batch.getItemList().size());
                        List<ChatItem> newMessages = new ArrayList<>();
                        if (batch.getItemList().size() > 0) {
                            YsServiceActivity.this.startMessageId = batch.getItem(0).getId();
                            if (batch.getItemList().size() < needCount) {
                                viewModel.autoDownload = false;
                            }
                            for (int i = 0; i < batch.getItemList().size(); i++) {
                                if (batch.getItemList().get(i).getAttachment().getType() != ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST) {
                                    addMessageIfAbsent(newMessages, new ChatItem(batch.getItem(i)));
                                }
                            }
                            messages.addAll(0, newMessages);
                            if (viewModel.autoDownload && newMessages.size() < needCount) {
                                loadInitialHistory(YsServiceActivity.this.startMessageId, needCount - newMessages.size());
                            } else {
                                if (viewModel.autoDownload) {
                                    viewModel.paymentInfo = messages.get(0);
                                    YsServiceActivity.this.startMessageId = messages.get(1).item.getId();
                                    messages.remove(0);
                                }
                                messageAdapter.setItems(messages);
                                scrollToLatest();
                                // A session from createChatSession that has a last message skips
                                // openSessionFromServer and only registers the receive handler;
                                // every other case opens the session.
                                if (!needsHistorySync || !sessionStatus.hasLastMessage()) {
                                    openSessionFromServer();
                                } else {
                                    listenForMessages();
                                }
                            }

                        } else {
                            // An empty page ends paging; rows gathered by earlier recursive pages
                            // are still shown before the session is opened.
                            if (messages.size() > 0) {
                                messageAdapter.setItems(messages);
                                scrollToLatest();
                                if (!needsHistorySync || !sessionStatus.hasLastMessage()) {
                                    openSessionFromServer();
                                } else {
                                    listenForMessages();
                                }
                            } else {
                                openSessionFromServer();
                            }
                            viewModel.autoDownload = false;
                        }
                    }
                }
                super.onChanged(batch);
                loadingHistory = false;
            }
        };
    }


    /**
     * Resends an existing item: TEXT and IMAGE items without a reaction are rebuilt with the
     * current session and sender, keeping the id plus text and timestamp for TEXT or the local
     * path for IMAGE; other items go as they are.
     */
    public void sendMessage(final ChatMessages.Item message) {
        if (message != null) {
            ChatMessages.Item sendMessage = message;
            if (!message.getAttachment().hasReaction()) {
                if (message.getAttachment().getType() == ChatMessages.Message.ContentType.TEXT) {
                    sendMessage = ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder().setType(message.getAttachment().getType()).setId(message.getAttachment().getId())
                            .setSession(sessionMessage).setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build())
                            .setTimestamp(message.getAttachment().getTimestamp()).setText(message.getAttachment().getText()).build()).build();
                } else if (message.getAttachment().getType() == ChatMessages.Message.ContentType.IMAGE) {
                    sendMessage = ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder().setType(message.getAttachment().getType()).setId(message.getAttachment().getId())
                            .setSession(sessionMessage).setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build()).build()).setMediaLocalPath(message.getMediaLocalPath()).build();
                }
            }
            ChatkitCore.getInstance().appSendMessage(sendMessage).observe(this, new Observer<ChatMessages.AppSendMessageResponse>() {
                @Override
                public void onChanged(@Nullable ChatMessages.AppSendMessageResponse response) {
                    if (response.getStatus().getKind() == ChatMessages.Kind.Ok) {
                        Iterator<ChatItem> it = messages.iterator();
                        while (it.hasNext()) {
                            ChatItem row = it.next();
                            // Only the resent row is removed before the server copy is added, so
                            // the list never holds both the failed and the confirmed message.
                            // Other unsent rows have no id yet either, and stay.
                            if (row.item == message) {
                                it.remove();
                                messageAdapter.notifyDataSetChanged();
                            }
                        }
                        // The server copy goes to the end of the list, not to the removed row's
                        // position.
                        messages.add(new ChatItem(response.getAttachment()));
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * The keyboard is hidden in both cases before the panel visibility is set.
     */
    public void toggleMoreMenu(boolean show) {
        FileUtils.hideKeyboard(this);
        moreLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports the session outcome to the SDK caller's callback once and then clears it; the
     * failure dialog, which exits on confirm, shows only when a callback was still waiting.
     */
    public void onSessionResult(boolean success, String msg) {
        if (ChatSdkManager.getInstance().callBack != null) {
            ChatSdkManager.getInstance().callBack.onResult(success, msg);
            ChatSdkManager.getInstance().clearCallBack();
            if (!success) {
                showDialog("该闪付专员已离开地球，请尝试联系其他专员", true);
            }
        }
    }

    //TRUE 无对应sessionlist需新建session
    public boolean handleSessionList(ChatMessages.EventBatch batch) {
        // Returns true when no event in the batch belongs to teamId, including an empty batch. The
        // first match sets session, status, avatar, id and title and starts loading recent history
        // before returning false.
        boolean isNewSession = true;
        if (TextUtils.isEmpty(defaultSessionKey) && !TextUtils.isEmpty(userInfo.sessionKey)) {
            defaultSessionKey = userInfo.sessionKey;
        }
        for (int i = 0; i < batch.getEventList().size(); i++) {
            if (batch.getEvent(i).getSession().getTeam().getId().equals(teamId)) {
                isNewSession = false;
                LogUtil.debug("cc-chat", "isNewSession -   \n teamId = " + teamId);
                sessionMessage = batch.getEvent(i).getSession();
                sessionStatus = batch.getEvent(i);
                viewModel.teamAvatarUrl = sessionStatus.getSession().getTeam().getAvatarUrl();
                sessionId = batch.getEvent(i).getSession().getId();
                sessionTitle = batch.getEvent(i).getSession().getTeam().getChatTitle();
                updateTitle(sessionTitle);
                loadRecentHistory();
                return isNewSession;
            }
        }
        return isNewSession;
    }

    // 按消息 id 查找其在 messages 中的位置
    public int indexOfMessage(String messageId) {
        // Linear search on the attachment id string; -1 when no row matches.
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).item.getAttachment().getId().equals(messageId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts at most one timer and one animation: the timer fires at once and then every 500 ms,
     * switching to the UI thread to append the next connecting text to sessionTitle, with indexes
     * 0, 1, 2 and then 0 again.
     */
    public void showLoading() {
        if (loadingTimer == null) {
            loadingTimer = new Timer();
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    YsServiceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectingIndex >= 3) {
                                connectingIndex = 0;
                            }
                            String extra = getString(connectingTexts[connectingIndex]);
                            connectingIndex++;
                            updateTitle(sessionTitle + extra);
                        }
                    });
                }
            }, 0, 500);
        }
        if (loadingAnimation == null) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingAnimation = ((AnimationDrawable) loadingImage.getDrawable());
            loadingAnimation.start();
        }
    }

    /**
     * When this page is the top activity the SDK's backToAppObserver is told before finishing;
     * with the inherited finishWithAnimation flag set, the exit transition is replaced by none.
     */
    @Override
    public void exitPage() {
        if (ChatUtils.isTopActivity(YsServiceActivity.class, this)) {
            if (ChatSdkManager.getInstance().backToAppObserver != null) {
                ChatSdkManager.getInstance().backToAppObserver.onBack();
            }
        }
        finish();
        if (finishWithAnimation)
            overridePendingTransition(0, 0);
    }

    /**
     * Marks scrollOnSend so the user's own text scrolls to the end, then sends a TEXT message that
     * carries the session when one is known.
     */
    public void sendTextMessage(String content) {
        scrollOnSend = true;
        if (sessionMessage != null) {
            sendMessageItem(ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder()
                    .setType(ChatMessages.Message.ContentType.TEXT).setText(content)
                    .setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build())
                    .setSession(sessionMessage)
                    .build()).build());
        } else {
            sendMessageItem(ChatMessages.Item.newBuilder().setAttachment(ChatMessages.Message.newBuilder().setType(ChatMessages.Message.ContentType.TEXT).setText(content)
                    .setSender(ChatMessages.Account.newBuilder().setName(ChatSdkManager.userId).setRole(ChatMessages.Account.Role.USER).build())
                    .build()).build());
        }
    }

    private AnimationDrawable loadingAnimation;

    /**
     * Undoes showLoading and clears both references so a later showLoading starts fresh; it does
     * nothing when neither is running.
     */
    public void hideLoading() {
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (loadingAnimation != null) {
            if (loadingAnimation.isRunning()) {
                loadingAnimation.stop();
            }
            loadingImage.setVisibility(View.GONE);
            loadingAnimation = null;
        }

    }

    /**
     * Asks ChatkitCore to open sessionMessage and reports the outcome through onSessionResult; a
     * failed open registers no handlers.
     */
    public void openSessionFromServer() {
        new SelfRemovingObserver<ChatMessages.OpenSessionResponse>(ChatkitCore.getInstance().openSession(sessionMessage), this) {
            @Override
            public void onChanged(@Nullable ChatMessages.OpenSessionResponse response) {
                if (response.getStatus().getKind() == ChatMessages.Kind.Ok) {
                    LogUtil.debug("cc-chat", "openSession - response  ok");
                    // Opens the session with the server; on success the receive handler and the
                    // session-change listener are registered and the caller's callback is told the
                    // session is ready. The observer is bound to the page, so a result that comes
                    // after the page has gone registers nothing.
                    listenForMessages();
                    listenSessionChanges();
                    onSessionResult(true, "create session success!");
                } else {
                    onSessionResult(false, response.getStatus().getMessage());
                }
                super.onChanged(response);
            }
        };
    }

    /**
     * With unread messages, the row that many positions from the end is the first unread: 20 rows
     * and 5 unread give index 15, and the list scrolls so row 14 is at the top. More unread than
     * rows falls back to the last row. Without unread it scrolls to the last row.
     */
    public void scrollToLatest() {
        messageAdapter.notifyDataSetChanged();
        if (hasUnread()) {
            int index = messages.size() - sessionStatus.getUnread();
            if (index < 0) {
                index = messages.size() - 1;
            }
            firstUnreadMessageId = messages.get(index).item.getAttachment().getId();
            layoutManager.scrollToPositionWithOffset(indexOfMessage(firstUnreadMessageId) - 1, 0);
        } else {
            layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
        }
    }

    /**
     * Network loss stops the loading display, clears reconnecting so the next Connecting state
     * shows the animation again, and shows the error title.
     */
    @Override
    public void onNetError() {
        super.onNetError();
        hideLoading();
        reconnecting = false;
        updateTitle(sessionTitle + getString(R.string.net_err));
    }

    /**
     * Unregisters what the page added to ChatSdkManager, closes the session when one was set,
     * stops the loading display, then leaves through NetActivity's onExit.
     */
    @Override
    public void onExit() {
        if (messageList != null) {
            messageList.removeOnLayoutChangeListener(layoutChangeListener);
        }
        ChatSdkManager.getInstance().clearRecvHandler();
        ChatSdkManager.getInstance().clearCallBack();
        if (sessionUpdateListener != null) {
            ChatSdkManager.getInstance().removeSessionListener(sessionUpdateListener);
        }
        if (sessionMessage != null) {
            ChatSdkManager.closeSession(sessionMessage);
        }
        hideLoading();
        super.onExit();
    }

    /**
     * True only with a known session status whose unread count is above zero.
     */
    public boolean hasUnread() {
        boolean hasUnread = false;
        if (sessionStatus != null) {
            LogUtil.debug("cc-chat", "getUnreadCount = " + sessionStatus.getUnread());
        }
        if (sessionStatus != null && sessionStatus.getUnread() > 0) {
            hasUnread = true;
        }
        return hasUnread;
    }

    public void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
    }

    /**
     * Shows the chip row only when bigCardInfo has words, rebuilding all chips from the list; an
     * empty word list hides the row.
     */
    public void showQuickWords() {
        if (viewModel.bigCardInfo == null || viewModel.bigCardInfo.words == null) return;
        quickWordsScroll.setVisibility(viewModel.bigCardInfo.words.size() == 0 ? View.GONE : View.VISIBLE);
        quickWordsContainer.removeAllViews();
        for (String word : viewModel.bigCardInfo.words) {
            quickWordsContainer.addView(createQuickWordView(word));
        }

        updateAtBottom();
        // After the quick words are rebuilt, the list is scrolled only if it is non-empty and was
        // already at the bottom, and then it stays at the bottom.
        if (messages == null || messages.size() <= 0 || !atBottom || layoutManager == null) {
            return;
        }
        layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
    }

    /**
     * True when the last row scrolled into view, as recorded by HistoryScrollListener, is the
     * current last index: 10 rows and last visible 9 gives true. Callers check before appending,
     * so the test uses the old size.
     */
    public void updateAtBottom() {
        atBottom = lastVisiblePosition == messages.size() - 1;
    }

    /**
     * Only a successful pick or capture is handled; each returned path is sent as its own image
     * message, in the order Matisse returns them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK) {
                List<String> paths = Matisse.obtainPathResult(data);
                Log.d("xing ", String.valueOf(Matisse.obtainOriginalState(data)));
                for (String path : paths) {
                    sendImageFile(path);
                }
            }
        }
    }

    /**
     * Back closes the more panel and then either dismisses an open emoji popup or leaves the page;
     * with only the panel open it still leaves.
     */
    @Override
    public void onBackPressed() {
        if (moreLayout != null && moreLayout.getVisibility() == View.VISIBLE) {
            moreLayout.setVisibility(View.GONE);
        }
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            onExit();
        }
    }

    /**
     * The more button scrolls to the last row before opening the panel and closes it when open;
     * camera and gallery close the panel before asking for permissions.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_im_more) {
            if (moreLayout.getVisibility() == View.GONE) {
                layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
            }
            toggleMoreMenu(moreLayout.getVisibility() == View.GONE);
        } else if (v.getId() == R.id.iv_take_picture) {
            toggleMoreMenu(false);
            requestPermissionsAndPick(0);
        } else if (v.getId() == R.id.iv_picture) {
            toggleMoreMenu(false);
            requestPermissionsAndPick(1);
        } else if (v.getId() == R.id.btn_im_send) {
            sendTextMessage(inputEdit.getText().toString());
        } else if (v.getId() == R.id.btn_im_emoji) {
            if (moreLayout.getVisibility() == View.VISIBLE) {
                moreLayout.setVisibility(View.GONE);
            }
            emojiPopup.toggle();
        } else if (v.getId() == R.id.et_sendmessage) {
            moreLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.iv_im_back || v.getId() == R.id.tv_im_back) {
            onExit();
        }
    }

    /**
     * Emoji setup and status bar color run before the layout is inflated; initAll must come before
     * initSession, which writes to the view model and the title view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatUtils.initEmoji();
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_ed));//状态栏着色
        setContentView(R.layout.activity_ys_service);
        getWindow().setBackgroundDrawableResource(R.color.colorWhite);
        initAll();
        initSession();
    }

    /**
     * The keyboard layout listener is attached here and detached in onExit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (messageList != null) {
            messageList.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * The emoji popup is closed whenever the page stops.
     */
    @Override
    protected void onStop() {
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // However the page goes, also without onExit (e.g. a rotation), the manager lets go of its
        // receive handler and session listener, and the connecting timer stops.
        ChatSdkManager.getInstance().clearRecvHandler(messageHandler);
        ChatSdkManager.getInstance().removeSessionListener(sessionUpdateListener);
        hideLoading();
        super.onDestroy();
    }

}
