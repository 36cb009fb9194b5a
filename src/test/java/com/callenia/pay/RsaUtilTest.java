/*
 * Generates a fresh 1024-bit RSA key pair and hands both keys to RsaUtil as Base64 text. It then
 * checks that sign and verify round-trip, that a bad key gives null or false instead of an
 * exception, and that decrypt rebuilds a message split across several cipher blocks.
 */
package com.callenia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilTest {

    @Test
    public void signsVerifiesAndDecryptsWithBase64Keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The private key is MIME-encoded, with line breaks every 76 characters, while the public
        // key is not. The test thus expects sign and decrypt to accept a key text containing line
        // breaks.
        String privateKey = Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        String sign = RsaUtil.sign("orderNum=A1|money=6", privateKey, "UTF-8");
        assertTrue(RsaUtil.verify("orderNum=A1|money=6", sign, publicKey, "UTF-8"));
        // Changing the money from 6 to 60 must make the same signature fail.
        assertFalse(RsaUtil.verify("orderNum=A1|money=60", sign, publicKey, "UTF-8"));
        assertNull(RsaUtil.sign("orderNum=A1", "not a key", "UTF-8"));
        assertFalse(RsaUtil.verify("orderNum=A1", sign, "not a key", "UTF-8"));

        // longer than one block: the sender encrypts 117-byte pieces into 128-byte blocks
        StringBuilder text = new StringBuilder();
        while (text.length() < 200) text.append("订单 order ");
        byte[] plain = text.toString().getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // PKCS#1 v1.5 padding takes 11 of the 128 bytes of a 1024-bit block, leaving 117 for data.
        // The text here is 23 repeats of 13 UTF-8 bytes, or 299 bytes. That splits into pieces of
        // 117, 117 and 65 bytes, giving 384 bytes of ciphertext.
        for (int i = 0; i < plain.length; i += 117) {
            encrypted.write(cipher.doFinal(plain, i, Math.min(117, plain.length - i)));
        }
        // decrypt receives all three blocks as one Base64 string and has to cut them back into
        // 128-byte blocks before joining the plain text.
        assertEquals(text.toString(), RsaUtil.decrypt(Base64.getEncoder().encodeToString(encrypted.toByteArray()), privateKey, "UTF-8"));
    }
}
