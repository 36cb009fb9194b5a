package chat.ccsdk.com.chat.bean;

import chat.ChatMessages;

/**
 * A row of the chat list: the message, and for a message being sent its local time and error.
 */
public class ChatItem {
    // 0: a message row
    public int type;
    // Unix seconds; 0 means the message's own timestamp is used
    public long timestamp;
    // Above 0: the send failed
    public int errorCode;
    public ChatMessages.Item item;

    /**
     * A plain message row: type 0, timestamp 0 so the message's own time is used, and no error.
     */
    public ChatItem(ChatMessages.Item item) {
        this(0, 0, item);
    }

    public ChatItem(int type, long timestamp, ChatMessages.Item item) {
        this(type, timestamp, 0, item);
    }

    /**
     * errorCode 0 marks a row without a failed send.
     */
    public ChatItem(int type, long timestamp, int errorCode, ChatMessages.Item item) {
        this.type = type;
        this.timestamp = timestamp;
        this.errorCode = errorCode;
        this.item = item;
    }
}
