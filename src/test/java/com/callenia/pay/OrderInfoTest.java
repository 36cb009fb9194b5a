/*
 * Checks how OrderInfo reads a pipe-separated list of key=value entries, and how
 * BasePayment.buildOrderId packs order fields into an id.
 */
package com.callenia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoTest {

    @Test
    public void parsesKeyValueEntries() {
        // Each entry is split at its first '=' only, so body keeps "a=b". The repeated uid keeps
        // its last value, 2. A non-numeric money reads as 0, and absent keys read as "" or 0.
        OrderInfo order = new OrderInfo("payType=30|body=a=b|uid=1|uid=2|money=x|subject=");
        assertEquals(30, order.getPayType());
        assertEquals("a=b", order.getBody());
        assertEquals(2, order.getUid());
        assertEquals(0, order.getMoney());
        assertEquals("", order.getSubject());
        assertEquals("", order.getOrderNum());
        assertEquals(0, order.getGold());
    }

    @Test
    public void orderIdIsPaddedToSixteenCharacters() {
        BasePayment payment = new AppPayment();
        String id = payment.buildOrderId("uid=123|cn=7|moneyType=1|money=5");
        // For uid 123, cn 7, moneyType 1 and money 5, the id is uid padded to 8 ("00000123"), cn
        // to 3 ("007"), "1", money to 2 ("05"), then two more digits or capitals, for 16 in all.
        assertTrue(id, id.matches("00000123007105[0-9A-Z]{2}"));
        // Fields already longer than their width are not cut. cn comes out upper-cased, and no
        // two-character tail is added, giving 17 characters.
        assertEquals("123456789ABCD1234", payment.buildOrderId("uid=123456789|cn=abcd|moneyType=1|money=234"));
    }
}
