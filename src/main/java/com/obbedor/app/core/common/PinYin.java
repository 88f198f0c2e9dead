/*
 * Maps each GB2312 first-level character to its initial. It encodes the character to two bytes,
 * turns them into a region-position number, and finds the SEC_POS_VALUE range that holds that
 * number; FIRST_LETTER gives the letter for the range.
 */
package com.obbedor.app.core.common;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 汉字拼音首字母。按 GB2312 一级汉字（按拼音排序）的区位码分界表查首字母；
 * 二级汉字与 GB2312 以外的字符没有首字母，被略去。字母、数字原样保留（字母转大写），其他字符略去。
 */
public class PinYin {

	/** 一级汉字各首字母起始区位码，最后一项为一级汉字结束 */
	private static final int[] SEC_POS_VALUE = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
			3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
	/** 与上表对应的首字母（没有 I、U、V 开头的拼音） */
	private static final char[] FIRST_LETTER = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z'};

	private static final Charset GB2312 = Charset.forName("GB2312");

	/**
	 * 取首字母串，如 "红色T恤" 得 "HSTX"。
	 */
	public static String getFirstPinYin(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// ASCII is handled without encoding, and Character.isLetterOrDigit drops spaces and
			// punctuation.
			if (c < 128) {
				if (Character.isLetterOrDigit(c))
					sb.append(Character.toUpperCase(c));
				continue;
			}
			char letter = firstLetter(c);
			if (letter != 0)
				sb.append(letter);
		}
		return sb.toString().toUpperCase(Locale.US);
	}

	/** 单个汉字的首字母，没有时为 0 */
	private static char firstLetter(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length != 2)
			return 0;
		// The row is the first byte minus 160 and the position is the second byte minus 160. Bytes
		// 176 and 161 give 16*100+1 = 1601, the first boundary, and so the letter A.
		int secPos = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
		if (secPos < SEC_POS_VALUE[0] || secPos >= SEC_POS_VALUE[SEC_POS_VALUE.length - 1])
			return 0;
		for (int i = 0; i < FIRST_LETTER.length; i++) {
			// SEC_POS_VALUE has one more entry than FIRST_LETTER, so i+1 always stays in range.
			if (secPos >= SEC_POS_VALUE[i] && secPos < SEC_POS_VALUE[i + 1])
				return FIRST_LETTER[i];
		}
		return 0;
	}
}
