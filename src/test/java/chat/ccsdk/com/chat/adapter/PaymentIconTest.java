/*
 * Checks that the chat adapter maps each payment code to its icon resource, using an adapter built
 * on a Robolectric-started activity. The two arrays are paired by index, so a new code needs an
 * entry at the same position in both.
 */
package chat.ccsdk.com.chat.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.BigCardActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentIconTest {

    @Test
    public void eachPaymentCodeHasItsIconEmptyIsWechatUnknownIsOther() {
        ChatAdapter adapter = new ChatAdapter(Robolectric.buildActivity(BigCardActivity.class).setup().get());
        String[] codes = {"PI_WECHAT", "PI_QQ", "PI_BAITIAO", "PI_HUABEI", "PI_YUNSHANFU", "PI_VISA", "PI_ZHIFUBAO",
                "PI_BTC", "PI_BANKCARD", "PI_JD", "PI_OTHER_VALUE", "PI_NEW", "", null};
        // Entries 10 and 11 expect the generic icon because those codes have none of their own,
        // while the empty string and null at 12 and 13 expect the same icon as the first code.
        int[] icons = {R.mipmap.ic_wechat, R.mipmap.ic_qq, R.mipmap.ic_baitiao, R.mipmap.ic_huabei, R.mipmap.ic_yunshanfu,
                R.mipmap.ic_visa, R.mipmap.ic_zfb, R.mipmap.ic_btc, R.mipmap.ic_bank_card, R.mipmap.ic_jd,
                R.mipmap.ic_other, R.mipmap.ic_other, R.mipmap.ic_wechat, R.mipmap.ic_wechat};
        for (int i = 0; i < codes.length; i++) {
            // The code is the assertion message, so a failure names the entry that broke,
            // including "" or null.
            assertEquals(codes[i], icons[i], adapter.getPaymentIconRes(codes[i]));
        }
    }
}
