/*
 * Tests the dispatch in ChatkitCoreBase through ChatkitCore. Request callbacks are matched to
 * replies by seqId and removed after one answer, whatever method name the reply carries. A
 * notification goes only to the LiveData from the latest getRecvMessageNotification call. A reply
 * body that cannot be parsed reaches the observer as null.
 */
package com.valririx.chatshell.core;

import static com.valririx.chatshell.core.ChatkitCoreTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import chat.ChatMessages;

/** The rules of ChatkitCoreBase's dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ChatkitCoreBaseTest {

    @Test
    public void repliesFindTheirRequestBySeqIdOnce() {
        // Each test calls initChatkitCore again so that it starts from a core with no pending
        // requests or handlers.
        ChatkitCore core = ChatkitCore.initChatkitCore("client", "device");
        final List<String> got = new ArrayList<>();
        // The stand-in replies under seqIds 1 and 2 within each request.
        assertTrue(core.requestOnUI(RequestMethodNames.appSyncEnvMethod, new byte[0], (method, data) -> got.add("first")));
        assertTrue(core.requestOnUI(RequestMethodNames.appSyncEnvMethod, new byte[0], (method, data) -> got.add("second")));
        // It takes no unknown method: seqId 3 is not left waiting for a reply.
        assertFalse(core.requestOnUI("no_such_method", new byte[0], (method, data) -> got.add("unsent")));
        // seqId 1 was already answered during the first request, so this repeat finds nothing.
        // seqId 3 was never registered and seqId 4 was never issued, so the list stays at two
        // entries.
        core.handleResponse(1, "no_such_method", new byte[0]);
        core.handleResponse(3, "no_such_method", new byte[0]);
        core.handleResponse(4, "no_such_method", new byte[0]);
        assertEquals(Arrays.asList("first", "second"), got);
    }

    @Test
    public void notificationsGoToTheLatestHandlerOnly() {
        ChatkitCore core = ChatkitCore.initChatkitCore("client", "device");
        byte[] item = ChatMessages.Item.newBuilder().setId(7).build().toByteArray();
        // Both of these are dropped: the first comes before any handler exists, and the second has
        // a name the core does not know.
        core.handleResponse(0, NotificationNames.recvMessageType, item);
        core.handleResponse(0, "no_such_notification", item);
        LiveData<ChatMessages.Item> first = core.getRecvMessageNotification();
        assertNull(value(first));
        // This second call replaces the handler from the first call.
        LiveData<ChatMessages.Item> second = core.getRecvMessageNotification();
        // The item with id 7 reaches only the newer LiveData, and the older one stays empty.
        core.handleResponse(0, NotificationNames.recvMessageType, item);
        assertNull(value(first));
        assertEquals(7, second.getValue().getId());
    }

    @Test
    public void anUnparsableReplyGivesNull() {
        final ChatkitCoreBase.ResponseCallback[] pending = new ChatkitCoreBase.ResponseCallback[1];
        // Overriding the package-private requestOnUI keeps the callback instead of sending
        // anything, so the test can feed any reply itself.
        ChatkitCore core = new ChatkitCore("client", "device") {
            @Override
            boolean requestOnUI(String method, byte[] payload, ResponseCallback callback) {
                pending[0] = callback;
                return true;
            }
        };
        final List<ChatMessages.Batch> got = new ArrayList<>();
        // observeForever makes the LiveData active without a lifecycle owner, so every value it
        // emits is collected.
        core.appGetMessageList(null, 0, 0).observeForever(got::add);
        // A single 0xff byte is a varint cut short, so it cannot be parsed as a Batch.
        pending[0].onResponse(RequestMethodNames.appGetMessageListMethod, new byte[]{(byte) 0xff});
        // Runs the tasks waiting on the main looper so the observer has received the result before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed parse delivers exactly one value, and it is null.
        assertEquals(Collections.singletonList(null), got);
        ChatkitCore.initChatkitCore("client", "device");
    }
}
