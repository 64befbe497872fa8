/*
 * Hashes a byte array with MD5 and returns the digest as a 32-character lowercase hex string.
 */
package com.melraro.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	// lower-case hex of the MD5 digest
	public static String encrypt(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			// Formatter treats a negative byte as unsigned, so each byte gives exactly two digits;
			// -1 prints as ff.
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
