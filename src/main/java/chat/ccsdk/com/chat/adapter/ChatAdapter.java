/*
 * Backs a RecyclerView chat list with three row kinds: text messages, images and payment cards,
 * with any other message kind drawn as a text row. getItemViewType maps each ChatItem to a view
 * type, createHolder inflates the matching holder, and the payload overload of onBindViewHolder
 * sends each bind to bindHolder. bindHolder splits each row into a user side and an agent side by
 * the sender's role. Rows share the activity-scoped YsServiceVM for the team avatar and title,
 * pending payment info, error events and card requests. setItems must run before any row is bound,
 * and enableTimeMargin only lasts until the next setItems call.
 */
package chat.ccsdk.com.chat.adapter;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import chat.ChatMessages;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.ShowBigPicActivity;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.activity.vm.YsServiceVM;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.bean.PaymentInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.ccsdk.com.chat.utils.ImageLoader2;
import chat.ccsdk.com.chat.utils.LogUtil;
import chat.ccsdk.com.chat.utils.ThrottledClickListener;
import chat.ccsdk.com.chat.utils.net.NetworkUtils;
import chat.ccsdk.com.chat.view.MaskImageView;
import chat.ccsdk.com.chat.view.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {
    public static final int MEDIA_LIMIT = 13;
    /**
     * Rows to show; stays null until setItems gets a non-null list, and every bind and click
     * handler indexes into it by adapter position.
     */
    public List<ChatItem> items;
    /**
     * Paths listed here are left out by collectMediaPaths, and the list is handed to
     * ImageLoader2.showMaskImage for each main image view.
     */
    public ArrayList<String> localPaths = new ArrayList<>();
    /**
     * Timestamp of the row most recently passed to bindTimeLabel; it is overwritten on every bind,
     * so it follows bind order, not list order.
     */
    private long lastTimestamp;
    /**
     * Set by enableTimeMargin and cleared by setItems; while it is set, each visible time label
     * gets an 80 px top margin.
     */
    private boolean marginTimeLabels;
    /**
     * Letter-badge backgrounds, picked by the target account id modulo 4.
     */
    private int[] bubbleBackgrounds = {R.mipmap.ic_bg_name1, R.mipmap.ic_bg_name2,
            R.mipmap.ic_bg_name3, R.mipmap.ic_bg_name4};
    /**
     * Nine avatars for the user's own rows, picked by session id modulo 9.
     */
    private int[] avatarResIds = {R.mipmap.avatar_1, R.mipmap.avatar_2, R.mipmap.avatar_3,
            R.mipmap.avatar_4, R.mipmap.avatar_5, R.mipmap.avatar_6,
            R.mipmap.avatar_7, R.mipmap.avatar_8, R.mipmap.avatar_9};

    private AppCompatActivity activity;
    /**
     * Obtained through ViewModelProviders for the hosting activity, so the adapter reads and
     * writes the same payment info, team details and events as that screen.
     */
    private final YsServiceVM viewModel;

    public ChatAdapter(AppCompatActivity activity) {
        this.activity = activity;
        viewModel=ViewModelProviders.of(activity).get(YsServiceVM.class);
    }

    /**
     * Shows the time label only when this row is at least 60 seconds after the row above. Each
     * row's time is ChatItem.timestamp when positive, else the attachment timestamp. For example,
     * a previous row at 1000 and this one at 1059 hides the label, while 1060 shows it formatted.
     */
    private void bindTimeLabel(int i, TextView timeView) {
        if (items.get(i).timestamp > 0) {
            lastTimestamp = items.get(i).timestamp;
        } else {
            lastTimestamp = items.get(i).item.getAttachment().getTimestamp();
        }
        //头部
        if (i <= 0) {
            // For the first row, a pending payment info with autoDownload set stands in as the row
            // above. It is cleared afterwards so only one bind uses it; without it, the first row
            // shows its time.
            if (viewModel.paymentInfo != null && viewModel.autoDownload) {
                long tmp = viewModel.paymentInfo.timestamp > 0 ? viewModel.paymentInfo.timestamp : viewModel.paymentInfo.item.getAttachment().getTimestamp();
                if (lastTimestamp - tmp < 60) {
                    timeView.setVisibility(View.GONE);
                } else {
                    timeView.setVisibility(View.VISIBLE);
                    timeView.setText(ChatUtils.formatTimestamp(lastTimestamp));
                }
                viewModel.paymentInfo = null;
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(ChatUtils.formatTimestamp(lastTimestamp));
            }
        } else {
            long tmp;
            if (items.get(i - 1).timestamp > 0) {
                tmp = items.get(i - 1).timestamp;
            } else {
                tmp = items.get(i - 1).item.getAttachment().getTimestamp();
            }
            if (lastTimestamp - tmp < 60) {
                //<60s 不显示
                timeView.setVisibility(View.GONE);
            } else {
                //>=60s 显示
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(ChatUtils.formatTimestamp(lastTimestamp));
            }
        }
        //enableTimeMargin
        if (marginTimeLabels && timeView.getVisibility() == View.VISIBLE) {
            LogUtil.debug("devlog", "应该是展示20dp");
            // The cast assumes the row layouts put the time label in a LinearLayout, and
            // setMargins takes pixels, not dp.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            params.setMargins(0, 80, 0, 0);
            timeView.setLayoutParams(params);
        }
    }

    /**
     * Turns an adapter position into an index within a gallery list by counting rows before i
     * whose non-empty local path is in ids; with a null ids it returns i unchanged. For example,
     * rows [text, image a, image b, image c] with ids [a, b, c] and i = 3 give 2, the index of c.
     */
    public int countInList(int i, ArrayList<String> ids) {
        int count = i;
        if (ids != null) {
            count = 0;
            for (int j = 0; j < i; j++) {
                if (!TextUtils.isEmpty(items.get(j).item.getMediaLocalPath())) {
                    if (ids.contains(items.get(j).item.getMediaLocalPath())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Maps a payment type code to its icon. An empty or null code gives the WeChat icon, and an
     * unrecognised code gets the same icon as PI_OTHER_VALUE.
     */
    public int getPaymentIconRes(String paymentType) {
        int icon = R.mipmap.ic_wechat;
        if (TextUtils.isEmpty(paymentType)) {
            return icon;
        }
        switch (paymentType) {
            case "PI_WECHAT":
                icon = R.mipmap.ic_wechat;
                break;
            case "PI_QQ":
                icon = R.mipmap.ic_qq;
                break;
            case "PI_BAITIAO":
                icon = R.mipmap.ic_baitiao;
                break;
            case "PI_HUABEI":
                icon = R.mipmap.ic_huabei;
                break;
            case "PI_YUNSHANFU":
                icon = R.mipmap.ic_yunshanfu;
                break;
            case "PI_VISA":
                icon = R.mipmap.ic_visa;
                break;
            case "PI_ZHIFUBAO":
                icon = R.mipmap.ic_zfb;
                break;
            case "PI_BTC":
                icon = R.mipmap.ic_btc;
                break;
            case "PI_BANKCARD":
                icon = R.mipmap.ic_bank_card;
                break;
            case "PI_JD":
                icon = R.mipmap.ic_jd;
                break;
            case "PI_OTHER_VALUE":
                icon = R.mipmap.ic_other;
                break;
            default:
                icon = R.mipmap.ic_other;
                break;
        }
        return icon;
    }

    /**
     * Inflates one layout per view type from getItemViewType: 0 for text, 1 for image and 7 for
     * payment card. Any other value, including the -1 returned for unknown content, gets the text
     * layout and holder.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        switch (viewType) {
            case 0:
                View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_msg, parent, false);
                holder = new TextMessageViewHolder(textView);
                break;
            case 1:
                View picView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_msg_pic, parent, false);
                holder = new PictureViewHolder(picView);
                break;
            case 7:
                View systemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_small_card, parent, false);
                holder = new SystemViewHolder(systemView);
                break;
            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_msg, parent, false);
                holder = new TextMessageViewHolder(defaultView);
                break;
        }
        return holder;
    }

    /**
     * Common base so createHolder and bindHolder can take any of the three holder kinds.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Must be called after setItems, which turns the margin flag back off.
     */
    public void enableTimeMargin() {
        marginTimeLabels = true;
    }

    /**
     * Example: a session id of 12 gives 12 % 9 = 3, the fourth avatar.
     */
    public void bindDefaultAvatar(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        ImageLoader.loadCircleResource(imageView, avatarResIds[ChatSdkManager.getInstance().sessionId % avatarResIds.length]);
    }

    /**
     * With no avatar URL, the image is hidden and a letter badge is shown instead, built from the
     * first character of teamTitle. The failure callback does the same thing when loading the
     * URL fails.
     */
    public void bindReceiverAvatar(ImageView avatarView, TextView textView, int i) {
        String receiverAvatar = viewModel.teamAvatarUrl;
        if (TextUtils.isEmpty(receiverAvatar)) {
            avatarView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            // Example: account id 10 gives 10 % 4 = 2, the third background.
            textView.setBackgroundResource(bubbleBackgrounds[items.get(i).item.getAttachment().getTarget().getAccount().getId() % bubbleBackgrounds.length]);
            textView.setText(ChatUtils.safeSubstring(viewModel.teamTitle, 0, 1));
        } else {
            avatarView.setVisibility(View.VISIBLE);
            // Payment cards drop the letter view entirely; other rows keep it invisible, so the
            // layout keeps its space while the image loads.
            if (items.get(i).item.getAttachment().getType().getNumber() == ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_CARD_VALUE) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
            ImageLoader.loadWithCallback(avatarView, receiverAvatar, new ImageLoader.LoadFailureCallback() {
                @Override
                public void onFailure() {
                    avatarView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setBackgroundResource(bubbleBackgrounds[items.get(i).item.getAttachment().getTarget().getAccount().getId() % bubbleBackgrounds.length]);
                    textView.setText(ChatUtils.safeSubstring(viewModel.teamTitle, 0, 1));
                }
            });
        }
    }

    /**
     * Looks up every view of item_chat_msg once. The user bubble (postLayout) and the agent bubble
     * (contentLayout) live in the same row, and bindHolder shows one of them.
     */
    public static class TextMessageViewHolder extends BaseViewHolder {
        private TextView timeView;
        private TextView postTextView;
        private LinearLayout postLayout;
        private ImageView userPicView;
        private TextView contentView;
        private LinearLayout contentLayout;
        private TextView receiverNameView;
        private ImageView receiverAvatarView;
        private TextView senderAvatarView;
        private ProgressBar sendProgress;
        private ImageView sendFailIcon;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            postTextView = itemView.findViewById(R.id.tv_user_post);
            postLayout = itemView.findViewById(R.id.ll_user_post);
            userPicView = itemView.findViewById(R.id.iv_pic_user);
            contentView = itemView.findViewById(R.id.tv_msg_content);
            contentLayout = itemView.findViewById(R.id.rl_msg_content);
            receiverNameView = itemView.findViewById(R.id.tv_reciver_name);
            receiverAvatarView = itemView.findViewById(R.id.iv_receiver_avatar);
            senderAvatarView = itemView.findViewById(R.id.tv_sender_avatar);
            sendProgress = itemView.findViewById(R.id.pb_send);
            sendFailIcon = itemView.findViewById(R.id.iv_send);
        }
    }

    /**
     * Holds both sides of an image row. Each side has a main image and a clone, and the clone is
     * made visible when the full-screen viewer opens from that image.
     */
    public static class PictureViewHolder extends BaseViewHolder {
        private MaskImageView picView;
        private MaskImageView picCloneView;
        private MaskImageView fromPicView;
        private MaskImageView fromPicCloneView;
        private ImageView userPicView;
        private ProgressBar sendProgress;
        private ImageView sendFailIcon;
        private TextView timeView;
        private TextView fromUserNameView;
        private TextView senderAvatarView;
        private ImageView receiverAvatarView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            picView = itemView.findViewById(R.id.miv_pic);
            picCloneView = itemView.findViewById(R.id.miv_pic_clone);
            fromPicView = itemView.findViewById(R.id.miv_FromPic);
            fromPicCloneView = itemView.findViewById(R.id.miv_FromPic_clone);
            userPicView = itemView.findViewById(R.id.iv_pic_user);
            sendProgress = itemView.findViewById(R.id.pb_pic_send);
            sendFailIcon = itemView.findViewById(R.id.iv_pic_send);
            timeView = itemView.findViewById(R.id.timestamp);
            fromUserNameView = itemView.findViewById(R.id.tv_from_user_name);
            senderAvatarView = itemView.findViewById(R.id.tv_sender_avatar);
            receiverAvatarView = itemView.findViewById(R.id.iv_receiver_avatar);
        }
    }

    /**
     * Views of the payment card row; rootView is the click target that requests the full card.
     */
    public static class SystemViewHolder extends BaseViewHolder {
        private TextView timeView;
        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private TextView ysAvatarView;
        private ImageView receiverAvatarView;
        private ConstraintLayout rootView;

        SystemViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time);
            iconView = itemView.findViewById(R.id.iv_paymentIcon);
            titleView = itemView.findViewById(R.id.tv_paymentTitle);
            descView = itemView.findViewById(R.id.tv_paymentDesc);
            ysAvatarView = itemView.findViewById(R.id.tv_avatarYs);
            receiverAvatarView = itemView.findViewById(R.id.iv_receiver_avatar);
            rootView = itemView.findViewById(R.id.cl_system_root_view);
        }
    }

    /**
     * Shows a 120 by 50 dp copy popup anchored to the bubble; tapping it copies text, shows a
     * toast and dismisses the popup. Because it is focusable and outside touchable with a
     * background set, it also closes on taps outside it.
     */
    public void showCopyPopup(LinearLayout v, final boolean isSender, final String text) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.layout_paster, null);
        int height = (int) ChatUtils.dipToPx(activity, 50);
        int width = (int) ChatUtils.dipToPx(activity, 120);
        final PopupWindow popup = new PopupWindow(popupView, width, height);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUtils.copyToClipboard(activity, text);
                Toast.makeText(activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        int screenWidth = ChatUtils.getScreenWidth(v.getContext());
        int xpos, ypos;
        if (isSender) {
            // A bubble wider than half the screen gets the popup centred on it: for an 800 px
            // bubble and a 360 px popup, x = 400 - 180 = 220.
            if (v.getMeasuredWidth() > screenWidth / 2) {
                xpos = v.getMeasuredWidth() / 2 - width / 2;
            } else {
                // For a narrow bubble, isSender true places the popup 20 px to the right of the
                // bubble; otherwise it is shifted left by the bubble's width.
                xpos = v.getMeasuredWidth() + 20;
            }
            // showAsDropDown gets this value negated, which moves the popup from below the anchor
            // to above it by the bubble's height plus its own height plus 20 px. That leaves a 20
            // px gap above the bubble's top.
            ypos = height + v.getMeasuredHeight() + 20;
        } else {
            if (v.getMeasuredWidth() > screenWidth / 2) {
                xpos = v.getMeasuredWidth() / 2 - width / 2;
            } else {
                xpos = -v.getMeasuredWidth();
            }
            ypos = height + v.getMeasuredHeight() + 20;
        }
        popup.showAsDropDown(v, xpos, -ypos);
    }

    /**
     * Binds nothing; RecyclerView calls the payload overload of onBindViewHolder, which does all
     * binding through bindHolder.
     */
    public void bindHolderSimple(@NonNull BaseViewHolder holder, int position) {
    }

    /**
     * Binds one row by holder kind, and each branch sets its time label first. Each side hides the
     * views the other side shows, since a holder is reused for both user and agent rows of its
     * type. payloads is not read, so each bind redraws the whole row.
     */
    public void bindHolder(@NonNull BaseViewHolder holder, final int position, @NonNull List<Object> payloads) {
        if (holder instanceof TextMessageViewHolder) {
            final TextMessageViewHolder textHolder = (TextMessageViewHolder) holder;
            bindTimeLabel(position, textHolder.timeView);
            // User rows show the default avatar and the post bubble, and a long press on the
            // bubble opens the copy popup.
            if (isFromUser(position)) {
                //我
                bindDefaultAvatar(textHolder.userPicView);

                textHolder.receiverAvatarView.setVisibility(View.GONE);
                textHolder.receiverNameView.setVisibility(View.INVISIBLE);

                textHolder.contentLayout.setVisibility(View.GONE);
                textHolder.postLayout.setVisibility(View.VISIBLE);
                textHolder.postTextView.setText(items.get(position).item.getAttachment().getText());
                textHolder.postLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Closes the emoji popup first, so it does not stay open beside the copy
                        // popup.
                        if (activity instanceof YsServiceActivity) {
                            if (((YsServiceActivity) activity).emojiPopup.isShowing()) {
                                ((YsServiceActivity) activity).emojiPopup.dismiss();
                            }
                        }
                        showCopyPopup(textHolder.postLayout, false, textHolder.postTextView.getText().toString());
                        return true;
                    }
                });

                //显示菊花或重发图标
                if (items.get(position).errorCode > 0) {
                    textHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    textHolder.sendProgress.setVisibility(View.GONE);
                } else {
                    textHolder.sendProgress.setVisibility(items.get(position).item.getStatus() == ChatMessages.Item.MessageStatus.SENDING ? View.VISIBLE : View.GONE);
                    textHolder.sendFailIcon.setVisibility(items.get(position).item.getStatus() == ChatMessages.Item.MessageStatus.SEND_FAILED ? View.VISIBLE : View.GONE);
                }
            } else {
                //客服
                textHolder.contentLayout.setVisibility(View.VISIBLE);
                // Agent rows hide the user avatar and the status views, and they draw the receiver
                // avatar or letter badge.
                textHolder.postLayout.setVisibility(View.GONE);
                bindReceiverAvatar(textHolder.receiverAvatarView, textHolder.receiverNameView, position);
                textHolder.senderAvatarView.setVisibility(View.GONE);

                textHolder.userPicView.setVisibility(View.GONE);
                textHolder.contentView.setText(items.get(position).item.getAttachment().getText());
                textHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showCopyPopup(textHolder.contentLayout, true, textHolder.contentView.getText().toString());
                        return true;
                    }
                });
                textHolder.sendFailIcon.setVisibility(View.GONE);
                textHolder.sendProgress.setVisibility(View.GONE);
            }

            // 重发确认框
            textHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwoButtonDialog dialog = new TwoButtonDialog(activity, true, new TwoButtonDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Read at confirm time rather than captured at bind, so a row that
                            // moved since binding resends its own item.
                            int pos = textHolder.getAdapterPosition();
                            // Only a YsServiceActivity host resends; with any other host,
                            // confirming does nothing here.
                            if (activity instanceof YsServiceActivity) {
                                ((YsServiceActivity) activity).sendMessage(items.get(pos).item);
                            }
                        }
                    });
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setTexts("", "重发消息？", "重发", "取消");
                }
            });
        } else if (holder instanceof PictureViewHolder) {
            final PictureViewHolder pictureHolder = (PictureViewHolder) holder;
            bindTimeLabel(position, pictureHolder.timeView);
            if (isFromUser(position)) {
                //我发的
                pictureHolder.fromPicView.setVisibility(View.GONE);
                pictureHolder.fromPicCloneView.setVisibility(View.GONE);
                bindDefaultAvatar(pictureHolder.userPicView);

                pictureHolder.receiverAvatarView.setVisibility(View.GONE);
                pictureHolder.fromUserNameView.setVisibility(View.INVISIBLE);

                // The local media path is the image source for both the main view and its clone.
                String picUrl = items.get(position).item.getMediaLocalPath();
                pictureHolder.picView.setVisibility(View.VISIBLE);
                ImageLoader2.showMaskImage(activity, picUrl, pictureHolder.picView, localPaths);
                // The clone gets null instead of localPaths, so only the main view receives the
                // shared path list.
                ImageLoader2.showMaskImage(activity, picUrl, pictureHolder.picCloneView, null);
                //显示菊花或重发图标
                if (items.get(position).errorCode > 0) {
                    pictureHolder.sendFailIcon.setVisibility(View.VISIBLE);
                    pictureHolder.sendProgress.setVisibility(View.GONE);
                } else {
                    pictureHolder.sendProgress.setVisibility(items.get(position).item.getStatus() == ChatMessages.Item.MessageStatus.SENDING ? View.VISIBLE : View.GONE);
                    pictureHolder.sendFailIcon.setVisibility(items.get(position).item.getStatus() == ChatMessages.Item.MessageStatus.SEND_FAILED ? View.VISIBLE : View.GONE);
                }

                pictureHolder.picView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The gallery lists every local image path not in localPaths, and
                        // countInList turns this row's position into its index there before the
                        // viewer opens with this view as the anchor. The local list shadows the
                        // field of the same name.
                        int index = pictureHolder.getAdapterPosition();
                        ArrayList<String> localPaths = collectMediaPaths();
                        final int i = countInList(index, localPaths);
                        ShowBigPicActivity.start(activity, localPaths, i, pictureHolder.picView);
                        // The clone is shown once the viewer has been started.
                        pictureHolder.picCloneView.setVisibility(View.VISIBLE);
                    }
                });

                // 重发确认框
                pictureHolder.sendFailIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TwoButtonDialog dialog = new TwoButtonDialog(activity, true, new TwoButtonDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // As in the text row, the position is read at confirm time, so the
                                // item resent is the one now at this row.
                                int pos = pictureHolder.getAdapterPosition();
                                if (activity instanceof YsServiceActivity) {
                                    ((YsServiceActivity) activity).sendMessage(items.get(pos).item);
                                }
                            }
                        });
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setTexts("", "重发消息？", "重发", "取消");
                    }
                });
            } else {
                //客服发的
                pictureHolder.picView.setVisibility(View.GONE);
                pictureHolder.picCloneView.setVisibility(View.GONE);
                pictureHolder.userPicView.setVisibility(View.GONE);
                // Agent images use the from views, and the user's image views and status icons are
                // hidden.
                pictureHolder.fromPicView.setVisibility(View.VISIBLE);

                String picUrl = items.get(position).item.getMediaLocalPath();
                ImageLoader2.showMaskImage(activity, picUrl, pictureHolder.fromPicView, localPaths);
                ImageLoader2.showMaskImage(activity, picUrl, pictureHolder.fromPicCloneView, null);
                pictureHolder.sendFailIcon.setVisibility(View.GONE);
                pictureHolder.sendProgress.setVisibility(View.GONE);
                bindReceiverAvatar(pictureHolder.receiverAvatarView, pictureHolder.fromUserNameView, position);
                pictureHolder.senderAvatarView.setVisibility(View.GONE);

                pictureHolder.fromPicView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        int index = pictureHolder.getAdapterPosition();
                        ArrayList<String> localPaths = collectMediaPaths();
                        final int i = countInList(index, localPaths);
                        ShowBigPicActivity.start(activity, localPaths, i, pictureHolder.fromPicView);
                        pictureHolder.fromPicCloneView.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (holder instanceof SystemViewHolder) {
            final SystemViewHolder systemView = (SystemViewHolder) holder;
            // The card's text field holds JSON, which is parsed into PaymentInfo. a fills the
            // title, b the description and d picks the icon, and on click c goes to requestBigCard
            // with the target account's avatar.
            String json = items.get(position).item.getAttachment().getText();
            final PaymentInfo paymentInfo = new Gson().fromJson(json, PaymentInfo.class);
            final String receiverAvatar = items.get(position).item.getAttachment().getTarget().getAccount().getAvatar();
            bindTimeLabel(position, systemView.timeView);
            systemView.titleView.setText(paymentInfo.a);
            systemView.descView.setText(paymentInfo.b);
            systemView.iconView.setImageResource(getPaymentIconRes(paymentInfo.d));
            bindReceiverAvatar(systemView.receiverAvatarView, systemView.ysAvatarView, position);
            systemView.rootView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // With no network, the view model's errorEvent gets the warning string and no
                    // request is made.
                    boolean isAvailable = NetworkUtils.isNetworkAvailable(activity);
                    if (!isAvailable) {
                        viewModel.errorEvent.setValue(activity.getResources().getString(R.string.dialog_warning_message));
                        return;
                    }
                    viewModel.requestBigCard(
                            paymentInfo.c,
                            receiverAvatar
                    );
                }
            });
        }
    }

    /**
     * A null list is ignored and the old one kept. A new list is stored as given, not copied, and
     * clears the time margin flag.
     */
    public void setItems(List<ChatItem> items) {
        if (items != null) {
            this.items = items;
            this.marginTimeLabels = false;
        }
    }

    /**
     * Rows sent with the USER role are drawn on the user's side; any other role counts as the
     * agent's side.
     */
    public boolean isFromUser(int index) {
        return items.get(index).item.getAttachment().getSender().getRole() == ChatMessages.Account.Role.USER;
    }

    /**
     * Collects every non-empty local media path in list order, skipping those already in
     * localPaths. A path that occurs in two rows is added twice, and countInList counts both rows
     * as well.
     */
    public ArrayList<String> collectMediaPaths() {
        ArrayList<String> res = new ArrayList<>();
        for (ChatItem chatItem : items) {
            if (!TextUtils.isEmpty(chatItem.item.getMediaLocalPath())) {
                LogUtil.debug("cc-chat", "getMediaLocalPath =" + chatItem.item.getMediaLocalPath());
                if (!localPaths.contains(chatItem.item.getMediaLocalPath())) {
                    res.add(chatItem.item.getMediaLocalPath());
                }
            }
        }
        return res;
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems, shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only ChatItems of type 0 are mapped by content type; the -1 for everything else makes
        // createHolder fall back to the text row.
        if (items.get(position).type == 0) {
            int type = items.get(position).item.getAttachment().getType().getNumber();
            switch (type) {
                case ChatMessages.Message.ContentType.TEXT_VALUE:
                    return 0;
                case ChatMessages.Message.ContentType.IMAGE_VALUE:
                    return 1;
                case ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_CARD_VALUE:
                    return 7;
                default:
                    return -1;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Routes to bindHolderSimple, which binds nothing.
        bindHolderSimple((BaseViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        bindHolder((BaseViewHolder) holder, position, payloads);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
