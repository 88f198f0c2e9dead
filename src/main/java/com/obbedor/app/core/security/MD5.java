/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits; null hashes the same
 * as an empty string.
 */
package com.obbedor.app.core.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要。
 */
public class MD5 {

	/**
	 * 返回字符串（UTF-8）的 MD5，32 位小写十六进制。算法不可用时抛出 IllegalStateException。
	 */
	public static String md5(String str) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest((str == null ? "" : str).getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking after the shift undoes sign extension. Byte 0xA3 is -93; its high nibble
			// becomes a and its low nibble 3, giving "a3".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
