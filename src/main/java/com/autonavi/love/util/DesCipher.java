/*
 * Encrypts strings with DES and returns Base64 text. getInstance caches one instance, so the key
 * from the first call is kept and later key arguments are ignored.
 */
package com.autonavi.love.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	private static DesCipher instance = null;

	/**
	 * The lazy check is not synchronised.
	 */
	public static DesCipher getInstance(String sskey) throws InvalidKeyException {
		if (instance == null) {
			instance = new DesCipher(sskey);
		}
		return instance;
	}

	DESKeySpec keySpec;

	private DesCipher(String sskey) throws InvalidKeyException {
		// DESKeySpec uses the first 8 bytes of the key in the platform-default encoding, and
		// throws InvalidKeyException if there are fewer.
		keySpec = new DESKeySpec(sskey.getBytes());
	}

	public byte[] encrypt(byte[] byteS) throws Exception {
		SecureRandom sr = new SecureRandom();

		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(keySpec);

		// "DES" alone selects the provider's default mode and padding.
		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.ENCRYPT_MODE, key, sr);

		return cipher.doFinal(byteS);
	}

	public String encryptToBase64(String value) throws Exception {
		byte[] buffer = value.getBytes();

		byte[] encodedValue = encrypt(buffer);

		String base64 = toBase64(encodedValue);

		// Base64.DEFAULT breaks lines, and trim only strips the ends, so inner line breaks remain.
		return base64.trim();
	}

	public String toBase64(byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		return Base64.encodeToString(bytes,Base64.DEFAULT);
	}
}
