package chat.ccsdk.com.chat.bean;

import java.util.List;

/**
 * Big-card list message content (JSON); its words are shown as quick replies.
 */
public class BigCardInfo {
    /**
     * One quick-reply text per entry.
     */
    public List<String> words;
}
