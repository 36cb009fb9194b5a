/*
 * Checks ChatAdapter on its own, outside the chat screen: the view type for each message type, the
 * holder class for each view type, when a row's time label shows and what it reads, and how
 * countInList counts pictures. Rows are built from protobuf items with an agent sender, and
 * timeLabel() creates and binds a holder by hand, as the RecyclerView would. The activity's
 * YsServiceVM, reached through ViewModelProviders, holds the message kept aside above the first
 * row.
 */
package chat.ccsdk.com.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chat.ChatMessages;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.vm.YsServiceVM;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.utils.ChatUtils;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {
    private AppCompatActivity activity;
    private ChatAdapter adapter;
    private FrameLayout parent;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompatActivity's create step needs an AppCompat theme, so the theme is set on the
        // unstarted activity before setup().
        c.get().setTheme(R.style.Theme_AppCompat_Light);
        activity = c.setup().get();
        adapter = new ChatAdapter(activity);
        parent = new FrameLayout(activity);
    }

    /**
     * Every row has text "x" and an agent sender. Only the type, timestamp and local path vary.
     */
    private static ChatItem row(ChatMessages.Message.ContentType type, long timestamp, String path) {
        return new ChatItem(ChatMessages.Item.newBuilder().setMediaLocalPath(path).setAttachment(ChatMessages.Message.newBuilder()
                .setType(type).setTimestamp(timestamp).setText("x")
                .setSender(ChatMessages.Account.newBuilder().setRole(ChatMessages.Account.Role.AGENT))).build());
    }

    private static ChatItem text(long timestamp) {
        return row(ChatMessages.Message.ContentType.TEXT, timestamp, "");
    }

    /** Binds row i as the list would and returns its time label's visibility. */
    private int timeLabel(int i) {
        // The bind overload with a payload list is called with an empty list, the same as a full
        // bind.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
        adapter.onBindViewHolder(holder, i, new ArrayList<>());
        return holder.itemView.findViewById(R.id.tv_time).getVisibility();
    }

    @Test
    public void viewTypesAndHolders() {
        // The expected types are text 0, image 1 and payment card 7. The big card list and the
        // ChatItem built with the extra numbers both give -1, and createHolder maps -1 to a text
        // holder.
        ChatItem pending = new ChatItem(1, 5, text(0).item);
        adapter.setItems(Arrays.asList(text(0), row(ChatMessages.Message.ContentType.IMAGE, 0, "p"),
                row(ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_CARD, 0, ""),
                row(ChatMessages.Message.ContentType.TEMPLATE_PAYMENT_BIG_CARD_LIST, 0, ""), pending));
        int[] expected = {0, 1, 7, -1, -1};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], adapter.getItemViewType(i));
        assertEquals(ChatAdapter.TextMessageViewHolder.class, adapter.createHolder(parent, 0).getClass());
        assertEquals(ChatAdapter.PictureViewHolder.class, adapter.createHolder(parent, 1).getClass());
        assertEquals(ChatAdapter.SystemViewHolder.class, adapter.createHolder(parent, 7).getClass());
        assertEquals(ChatAdapter.TextMessageViewHolder.class, adapter.createHolder(parent, -1).getClass());
    }

    @Test
    public void timeLabelsShowFromSixtySecondsApart() {
        // Timestamps 1000 then 1059 are 59 apart, so the label is hidden. 1119 is 60 after 1059,
        // so it shows. The last row carries 2000 over a message at 1120, so it is compared as 2000
        // and shows.
        List<ChatItem> items = Arrays.asList(text(1000), text(1059), text(1119), new ChatItem(0, 2000, text(1120).item));
        adapter.setItems(items);
        assertEquals(View.VISIBLE, timeLabel(0));
        assertEquals(View.GONE, timeLabel(1));
        assertEquals(View.VISIBLE, timeLabel(2));
        // the row's own time wins over its message's
        assertEquals(View.VISIBLE, timeLabel(3));

        // the first row is compared once with the message kept aside above it
        YsServiceVM vm = ViewModelProviders.of(activity).get(YsServiceVM.class);
        // The kept-aside message at 990 is 10 before the first row, so the label is hidden. That
        // bind also clears paymentInfo, so the next bind of row 0 shows the label again.
        vm.paymentInfo = text(990);
        assertEquals(View.GONE, timeLabel(0));
        assertNull(vm.paymentInfo);
        assertEquals(View.VISIBLE, timeLabel(0));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 2, new ArrayList<>());
        // The label text is ChatUtils.formatTimestamp of the message's own timestamp, 1119 for row
        // 2.
        assertEquals(ChatUtils.formatTimestamp(1119), ((android.widget.TextView) holder.itemView.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void countInListCountsListedPicturesBefore() {
        adapter.setItems(Arrays.asList(row(ChatMessages.Message.ContentType.IMAGE, 0, "a"), text(0),
                row(ChatMessages.Message.ContentType.IMAGE, 0, "b"), row(ChatMessages.Message.ContentType.IMAGE, 0, "c")));
        // The images are a at 0, b at 2 and c at 3. Before position 4, a and c are in the list,
        // giving 2. Before 3, only a is, giving 1. With a null list, position 3 gives 3.
        assertEquals(2, adapter.countInList(4, new ArrayList<>(Arrays.asList("a", "c"))));
        assertEquals(1, adapter.countInList(3, new ArrayList<>(Arrays.asList("a", "c"))));
        assertEquals(3, adapter.countInList(3, null));
    }
}
