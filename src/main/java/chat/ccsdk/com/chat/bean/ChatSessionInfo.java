/*
 * Besides the login fields, the config carries a TipConfig: an EnumMap from ConnectTipType to a
 * Tip that wraps a ChatTipInfo. getTip returns null for a type never set, and setTip replaces any
 * earlier tip of that type.
 */
package chat.ccsdk.com.chat.bean;

import java.util.EnumMap;
import java.util.Map;

/**
 * The host app's chat config, given to ChatSdkManager.init.
 */
public class ChatSessionInfo {
    public String appId;
    public String appKey;
    public String productId;
    public String version;
    public String sessionKey;
    public int platform;
    private TipConfig tipConfig = new TipConfig();

    public TipConfig getTipConfig() {
        return tipConfig;
    }

    public static class TipConfig {
        private Map<ConnectTipType, Tip> tips = new EnumMap<>(ConnectTipType.class);

        public Tip getTip(ConnectTipType type) {
            return tips.get(type);
        }

        public void setTip(ConnectTipType type, ChatTipInfo tipInfo) {
            tips.put(type, new Tip(tipInfo));
        }
    }

    public static class Tip {
        private ChatTipInfo tipInfo;

        Tip(ChatTipInfo tipInfo) {
            this.tipInfo = tipInfo;
        }

        public ChatTipInfo getTipInfo() {
            return tipInfo;
        }
    }
}
