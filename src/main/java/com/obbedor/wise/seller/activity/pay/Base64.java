/*
 * Converts between byte arrays and standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '='
 * padding) through two lookup tables built once in the static initializer. encode consumes three
 * bytes at a time into four characters and pads the final partial group. decode strips whitespace,
 * decodes every quartet but the last in a loop, then handles the last one apart so padding can
 * shorten the result. Both return null for null input. decode also returns null for malformed text
 * instead of throwing.
 */
package com.obbedor.wise.seller.activity.pay;

/**
 * Base64 encoding class.
 */
public final class Base64 {

	private static char PAD_CHAR = '=';
	/**
	 * Indexed by ASCII code. Entries left at 0xFF mark characters outside the alphabet, including
	 * '=' and whitespace, and isValidBase64Char relies on that marker.
	 */
	private static byte[] DECODE_TABLE = new byte[128];
	/**
	 * Maps each 6-bit value 0..63 to its character, the reverse of DECODE_TABLE.
	 */
	private static char[] ENCODE_TABLE = new char[64];
	static {
		for (int i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = (byte) 0xFF;
		}

		// Fill decode chars
		// A -> Z
		for (int i = (byte) 'Z'; i >= (byte) 'A'; i--) {
			DECODE_TABLE[i] = (byte) (i - (byte) 'A');
		}

		// a -> z
		for (int i = (byte) 'z'; i >= (byte) 'a'; i--) {
			DECODE_TABLE[i] = (byte) ((i - (byte) 'a') + 26);
		}

		// 0 -> 9
		for (int i = (byte) '9'; i >= (byte) '0'; i--) {
			DECODE_TABLE[i] = (byte) ((i - (byte) '0') + 52);
		}

		// Handle rest
		DECODE_TABLE[(byte) '+'] = 62;
		DECODE_TABLE[(byte) '/'] = 63;

		// Fill encode chars.
		// 0 to 25
		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (char) ('A' + i);
		}

		// 26 to 51
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE_TABLE[i] = (char) ('a' + j);
		}

		// 52 to 61
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE_TABLE[i] = (char) ('0' + j);
		}
		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	private static boolean isPadChar(char c) {
		return c == PAD_CHAR;
	}

	private static boolean isValidBase64Char(char c) {
		// Characters at or above 0x80 would index past the 128-entry table, so they are rejected
		// before the lookup.
		if (c >= 0x80) {
			return false;
		}
		return DECODE_TABLE[c] != (byte) 0xFF;
	}

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}

		// Every started group of 3 bytes becomes 4 chars. For example, 5 bytes give 40 bits: one
		// full triplet plus 16 leftover bits, so 2 quartets and 8 chars. Empty input gives an
		// empty string.
		int numBits = data.length * 8;
		int lineCount = 0;
		int numTriplets = numBits / 24;
		int numQuartet = (numBits % 24 != 0) ? (numTriplets + 1) : numTriplets;
		char[] pQuartet = new char[numQuartet * 4]; // will be filled
													// accordingly
		int pos = 0; // Position in char array to work on
		byte l_remainder;
		byte byte1, byte2, byte3;

		int encodedDataPos = 0;
		while (lineCount < numTriplets) {
			byte1 = data[pos++];
			byte2 = data[pos++];
			byte3 = data[pos++];

			l_remainder = (byte) (byte2 & 0x0F);
			byte byte1_remainder = (byte) (byte1 & 0x03);
			// Java's >> sign-extends negative bytes, so when the top bit is set the XOR clears the
			// copied-in high bits and yields the unsigned shift. For example, (byte)0x80 >> 2 is
			// 0xFFFFFFE0, and XOR 0xC0 leaves 0x20 after the byte cast.
			byte byte1_shifted = (byte) ((byte1 & 0x80) == 0 ? (byte1 >> 2)
					: ((byte1) >> 2) ^ 0xC0);
			byte byte2_shifted = (byte) ((byte2 & 0x80) == 0 ? (byte2 >> 4)
					: ((byte2) >> 4) ^ 0xF0);

			byte byte3_shifted = (byte) ((byte3 & 0x80) == 0 ? (byte3 >> 6)
					: ((byte3) >> 6) ^ 0xFC);

			// The 24 bits are split into four 6-bit indices. For 0x4D 0x61 0x6E: 0x4D>>2=19 gives
			// 'T', (1<<4)|6=22 gives 'W', (1<<2)|1=5 gives 'F', and 0x6E&0x3F=46 gives 'u', so the
			// result is "TWFu".
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_remainder << 4
					| byte2_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[l_remainder << 2
					| byte3_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte3 & 0x3F];

			lineCount++;
		}

		switch (numBits % 24) {
		
		// One leftover byte gives two chars and two pads. For example, 0x4D gives 'T', then
		// (1<<4)=16 gives 'Q', so the result is "TQ==".
		case 8:
			// one octet left
			byte1 = data[pos++];
			byte byte1_remainder = (byte) (byte1 & 0x03);
			byte byte1_shifted = (byte) ((byte1 & 0x80) == 0 ? (byte1 >> 2)
					: ((byte1) >> 2) ^ 0xC0);

			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_remainder << 4];
			pQuartet[encodedDataPos++] = PAD_CHAR;
			pQuartet[encodedDataPos++] = PAD_CHAR;
			break;
		// Two leftover bytes give three chars and one pad. The third index holds only the second
		// byte's low 4 bits shifted up, with zeros below.
		case 16:
			byte1 = data[pos++];
			byte2 = data[pos++];
			byte byte2_remainder = (byte) (byte2 & 0x0F);
			byte1_remainder = (byte) (byte1 & 0x03);

			byte1_shifted = (byte) ((byte1 & 0x80) == 0 ? (byte1 >> 2)
					: ((byte1) >> 2) ^ 0xC0);
			byte byte2_shifted = (byte) ((byte2 & 0x80) == 0 ? (byte2 >> 4)
					: ((byte2) >> 4) ^ 0xF0);

			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte1_remainder << 4
					| byte2_shifted];
			pQuartet[encodedDataPos++] = ENCODE_TABLE[byte2_remainder << 2];
			pQuartet[encodedDataPos++] = PAD_CHAR;
			break;
		}
		return new String(pQuartet);
	}

	public static byte[] decode(String data) {
		if (data == null) {
			return null;
		}
		byte l_ByteQuartet[] = null;
		// Whitespace is compacted inside this copy of the characters. len then bounds every read,
		// so leftover chars past len are ignored.
		char[] base64Data = data.toCharArray();
		int len = removeWhitespace(base64Data);
		// A length that is not a multiple of 4 after stripping returns null. An empty or
		// all-whitespace string falls through to the empty-array case.
		if (len % 4 != 0) {
			return null;
		}

		int numQuartet = len / 4;
		if (numQuartet == 0) {
			return new byte[0];
		}

		char c1, c2, c3, c4;
		byte b1, b2, b3, b4;
		char[] l_QuartetCharArray;

		l_ByteQuartet = new byte[numQuartet * 3];
		l_QuartetCharArray = base64Data;

		int encodedDataPos = 0; // Encoded char array cursor

		int pos = 0;
		int i = 0;
		// Every quartet but the last is decoded here, and '=' counts as invalid. i ends at
		// numQuartet - 1 and is reused below to size the shortened results.
		for (; i < numQuartet - 1; i++) {
			c1 = l_QuartetCharArray[pos++];
			c2 = l_QuartetCharArray[pos++];
			c3 = l_QuartetCharArray[pos++];
			c4 = l_QuartetCharArray[pos++];

			if (!isValidBase64Char(c1) || !isValidBase64Char(c2)
					|| !isValidBase64Char(c3) || !isValidBase64Char(c4)) {
				return null;
			}

			b1 = DECODE_TABLE[c1];
			b2 = DECODE_TABLE[c2];
			b3 = DECODE_TABLE[c3];
			b4 = DECODE_TABLE[c4];

			// Indices are 0..63, so no sign extension occurs. The byte cast keeps only the low 8
			// bits of the shifted values.
			l_ByteQuartet[encodedDataPos++] = (byte) (b1 << 2 | b2 >> 4);
			l_ByteQuartet[encodedDataPos++] = (byte) ((((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf)));
			l_ByteQuartet[encodedDataPos++] = (byte) (b3 << 6 | b4);
		}

		c1 = l_QuartetCharArray[pos++];
		c2 = l_QuartetCharArray[pos++];
		if (!isValidBase64Char(c1) || !isValidBase64Char(c2)) {

			return null;
		}

		byte byteTemp1 = DECODE_TABLE[c1];
		byte byteTemp2 = DECODE_TABLE[c2];

		c3 = l_QuartetCharArray[pos++];
		c4 = l_QuartetCharArray[pos++];

		if (isValidBase64Char(c3) && isValidBase64Char(c4)) {
			b3 = DECODE_TABLE[c3];
			b4 = DECODE_TABLE[c4];
			l_ByteQuartet[encodedDataPos++] = (byte) (byteTemp1 << 2 | byteTemp2 >> 4);
			l_ByteQuartet[encodedDataPos++] = (byte) ((((byteTemp2 & 0xf) << 4) | ((b3 >> 2) & 0xf)));
			l_ByteQuartet[encodedDataPos++] = (byte) (b4 | (b3 << 6));
			return l_ByteQuartet;
		} else if (isPadChar(c3) && isPadChar(c4)) {
			if ((byteTemp2 & 0xf) != 0) {
				return null;
			}
			byte tmp[] = new byte[i * 3 + 1];
			System.arraycopy(l_ByteQuartet, 0, tmp, 0, i * 3);
			tmp[encodedDataPos] = (byte) (byteTemp1 << 2 | byteTemp2 >> 4);
			return tmp;
		} else if (isValidBase64Char(c3) && isPadChar(c4)) {
			b3 = DECODE_TABLE[c3];
			if ((b3 & 0x3) != 0) {

				return null;
			}
			byte tmp[] = new byte[i * 3 + 2];
			System.arraycopy(l_ByteQuartet, 0, tmp, 0, i * 3);
			tmp[encodedDataPos++] = (byte) (byteTemp1 << 2 | byteTemp2 >> 4);
			tmp[encodedDataPos] = (byte) (((byteTemp2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
			return tmp;
		} else {

			return null;
		}
	}

	/**
	 * Shifts non-whitespace chars left over whitespace and returns their count. Only space, CR, LF
	 * and tab count as whitespace.
	 */
	private static int removeWhitespace(char[] data) {
		if (data == null) {
			return 0;
		}

		// Moves the non-whitespace chars to the front and returns their count
		int k = 0;
		for (int i = 0, len = data.length; i < len; i++) {
			if (!isWhitespace(data[i])) {
				data[k++] = data[i];
			}
		}
		return k;
	}

	private static boolean isWhitespace(char octect) {
		return (octect == 0x20 || octect == 0xd || octect == 0xa || octect == 0x9);
	}
}
