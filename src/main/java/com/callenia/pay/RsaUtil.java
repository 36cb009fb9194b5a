/*
 * Wraps RSA operations on Base64 text: signing with a PKCS#8 private key, verifying with an X.509
 * public key, and decrypting Base64 ciphertext chunk by chunk. Key strings and signatures pass
 * through Base64Util in both directions. sign and verify catch every exception and return null or
 * false, while loadPrivateKey and decrypt throw, so callers must handle errors in two styles.
 */
package com.callenia.pay;

import com.callenia.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {

	public static final String SIGN_ALGORITHM = "SHA1WithRSA";

	/**
	 * Returns the Base64 signature of orderInfo encoded in charset, or null if the key, the
	 * charset or the algorithm fails.
	 */
	public static String sign(String orderInfo, String privatekey, String charset) {
		try {
			byte[] keyBuf = Base64Util.decode(privatekey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBuf);
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey prikey = keyf.generatePrivate(keySpec);
			Signature sig = Signature.getInstance(SIGN_ALGORITHM);
			sig.initSign(prikey);
			sig.update(orderInfo.getBytes(charset));
			byte[] outByte = sig.sign();
			return Base64Util.encode(outByte);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return null;
	}

	public static PrivateKey loadPrivateKey(String privatekey)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] keyBuf = Base64Util.decode(privatekey);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBuf);
		KeyFactory keyf = KeyFactory.getInstance("RSA");
		PrivateKey prikey = keyf.generatePrivate(keySpec);
		return prikey;
	}

	/**
	 * A malformed key or signature yields false, which callers cannot tell apart from a signature
	 * that does not match.
	 */
	public static boolean verify(String content, String signeddata,
			String publickey, String charset) {
		try {
			KeyFactory keyfac = KeyFactory.getInstance("RSA");
			byte[] keydata = Base64Util.decode(publickey);
			X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keydata);
			PublicKey vk = keyfac.generatePublic(keyspec);
			byte[] signeddata_bytes = Base64Util.decode(signeddata);
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initVerify(vk);
			sig.update(content.getBytes(charset));
			return sig.verify(signeddata_bytes);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return false;
	}

	public static String decrypt(String content, String privatekey, String charset)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		PrivateKey prikey = loadPrivateKey(privatekey);
		Cipher cipher = Cipher.getInstance("RSA");
		// Mode 2 is Cipher.DECRYPT_MODE.
		cipher.init(2, prikey);
		InputStream ins = new ByteArrayInputStream(Base64Util.decode(content));
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		// Each 128-byte read goes to its own doFinal, so the decoded ciphertext must consist of
		// whole RSA blocks of that length, as a 1024-bit key produces.
		byte[] buf = new byte[128];

		// decrypt block by block
		for (int bufl = ins.read(buf); bufl != -1; bufl = ins.read(buf)) {
			byte[] block = (byte[]) null;
			// A short final read is copied into an exact-length array so that doFinal never sees
			// stale bytes from the previous block.
			if (buf.length == bufl)
				block = buf;
			else {
				block = new byte[bufl];
				for (int i = 0; i < bufl; ++i)
					block[i] = buf[i];
			}
			writer.write(cipher.doFinal(block));
		}

		// Plaintext blocks are joined before the single charset decode, so multi-byte characters
		// split across blocks still decode correctly.
		return new String(writer.toByteArray(), charset);
	}

}
