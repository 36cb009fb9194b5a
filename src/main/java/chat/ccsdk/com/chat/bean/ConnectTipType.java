package chat.ccsdk.com.chat.bean;

/**
 * The tips the SDK config can carry.
 */
public enum ConnectTipType {
    /**
     * Keys of ChatSessionInfo.TipConfig; each type holds at most one tip.
     */
    CT_Offline,
    CT_TimeOutOffline,
    CT_AlertOnQuit
}
