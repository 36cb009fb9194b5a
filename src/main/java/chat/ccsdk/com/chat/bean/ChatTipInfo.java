/*
 * The constructor builds the Button from the text and listener it is given, so a tip holds a
 * Button object even when both are null. Neither class has setters, so a tip and its button stay
 * as built.
 */
package chat.ccsdk.com.chat.bean;

/**
 * A tip from the SDK config: its message and its button.
 */
public class ChatTipInfo {
    private String message;
    private Button button;

    public ChatTipInfo(String message, String buttonText, ButtonListener listener) {
        this.message = message;
        this.button = new Button(buttonText, listener);
    }

    public String getMessage() {
        return message;
    }

    public Button getButton() {
        return button;
    }

    public static class Button {
        private String text;
        private ButtonListener listener;

        Button(String text, ButtonListener listener) {
            this.text = text;
            this.listener = listener;
        }

        public String getText() {
            return text;
        }

        public ButtonListener getListener() {
            return listener;
        }
    }

    public interface ButtonListener {
        void onClick();
    }
}
