/*
 * Signs a string by appending @ and a fixed key, removing every occurrence of null, and returning
 * the MD5 digest as 32 uppercase hex characters. String.valueOf turns a null src into the text
 * null, which the replace then removes, so a null src signs the same as an empty one. Returns null
 * if the digest cannot be computed.
 */
package com.autonavi.love.net;

import java.security.MessageDigest;

public class SignUtil {

	/**
	 * 拼接key后计算md5摘要，返回十六进制字符串
	 */
	public static String md5Sign(String src) {
		StringBuilder code = new StringBuilder(String.valueOf(src));
		code.append("@");
		code.append("YOUR_SIGN_KEY");

		String code_ = code.toString();
		// Removes every null substring, not only one that came from a null src; for example, src
		// abnullc is signed as abc.
		code_ = code_.replace("null", "");
		String digestHexStr = null;

		try {
			// getBytes uses the platform default charset, so non-ASCII input is hashed as that
			// charset encodes it.
			byte[] btInput = code_.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);

			// 获得密文
			byte[] md = mdInst.digest();

			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to an int, and the mask keeps only the high nibble.
				// For example, 0xAB (-85) becomes 0xFFFFFFAB; >>> 4 gives 0x0FFFFFFA and & 0xf
				// gives 10, so A, then the low nibble gives B.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			digestHexStr = new String(str);
		} catch (Exception e) {
			digestHexStr = null;
		}
		return digestHexStr;
	}

	/**
	 * Uppercase digits make the signature uppercase hex; the array is static, so declaring it
	 * after the method that uses it works.
	 */
	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
