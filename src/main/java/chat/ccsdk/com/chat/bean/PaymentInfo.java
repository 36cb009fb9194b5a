package chat.ccsdk.com.chat.bean;

/**
 * Payment card message content (JSON, parsed with Gson).
 */
public class PaymentInfo {
    /** Title. */
    public String a;
    /** Description. */
    public String b;
    /** Card id, sent when the big card is asked for. */
    public String c;
    /** Payment type code (PI_WECHAT, PI_QQ, ...), picks the icon. */
    public String d;
}
