/*
 * encrypt turns UTF-8 text into AES ciphertext written as upper-case hex. decrypt reverses both
 * steps, building the key from the seed in the same way.
 */
package com.syrolia.ui.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a key derived from the seed (the first 16 bytes of its SHA-256). The same seed and
 * text always give the same hex string, so an encrypted key can be looked up again.
 */
public class Crypto {

	private static final String HEX = "0123456789ABCDEF";

	public static String encrypt(String seed, String cleartext) throws Exception {
		// PKCS5 padding fills whole 16-byte blocks: 5 bytes of text give 16 bytes (32 hex digits),
		// and exactly 16 bytes give 32 (64 hex digits).
		return toHex(getCipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8")));
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		// A wrong seed usually fails the padding check and throws.
		return new String(getCipher(seed, Cipher.DECRYPT_MODE).doFinal(fromHex(encrypted)), "UTF-8");
	}

	private static Cipher getCipher(String seed, int mode) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Takes 16 of the 32 digest bytes, so the key is AES-128.
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// The mask handles negative bytes: -1 (0xFF) gives "FF".
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Reads two hex digits per byte, lower case also accepted; "FF" parses to 255, which
			// the cast turns into -1.
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
