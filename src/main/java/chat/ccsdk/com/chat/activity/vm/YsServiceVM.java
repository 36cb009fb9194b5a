package chat.ccsdk.com.chat.activity.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.Nullable;

import com.valririx.chatshell.core.ChatkitCore;

import chat.ChatMessages;
import chat.ccsdk.com.chat.bean.BigCardInfo;
import chat.ccsdk.com.chat.bean.ChatItem;
import chat.ccsdk.com.chat.viewmodel.SelfRemovingObserver;

/**
 * State of the chat screen shared by YsServiceActivity and ChatAdapter.
 */
public class YsServiceVM extends ViewModel {
    // Older history may still be loaded
    public boolean autoDownload = true;
    // The oldest loaded message kept out of the list while older history remains
    public ChatItem paymentInfo;
    public BigCardInfo bigCardInfo;
    public String teamAvatarUrl;
    public String teamTitle;

    /**
     * These three are set only by a successful requestBigCard: the card json sent, and the number
     * and text the core returned.
     */
    public String cardId;
    public int cardType;
    public String templateId;

    public MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    /**
     * Carries no value. Observers react to the moment it is set, after cardId, cardType and
     * templateId are filled.
     */
    public MutableLiveData<Void> successEvent = new MutableLiveData<>();
    public MutableLiveData<String> errorEvent = new MutableLiveData<>();

    /** Asks the core for the payment big card of a card row; the agent avatar is not part of the request. */
    public void requestBigCard(final String itemJson, String receiverAvatar) {
        loadingLiveData.setValue(true);
        // No owner, so the answer is taken even if the screen stops first. The observer removes
        // itself on the first value.
        new SelfRemovingObserver<ChatMessages.GetPaymentBigCardResponse>(ChatkitCore.getInstance().getPaymentBigCard(itemJson, 0), null) {
            @Override
            public void onChanged(@Nullable ChatMessages.GetPaymentBigCardResponse response) {
                super.onChanged(response);
                loadingLiveData.setValue(false);
                // A null response or a non-Ok status reports the status message, or "" when there
                // is no response.
                if (response != null && response.getStatus().getKind() == ChatMessages.Kind.Ok) {
                    cardId = itemJson;
                    cardType = response.getNumber();
                    templateId = response.getText();
                    successEvent.setValue(null);
                } else {
                    errorEvent.setValue(response == null ? "" : response.getStatus().getMessage());
                }
            }
        };
    }
}
