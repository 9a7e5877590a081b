/*
 * Wraps java.util.Base64: encoding uses the basic alphabet with no line breaks, and decoding uses
 * the MIME decoder, turning bad input into IOException.
 */
package com.talvevo.util;

import java.io.IOException;

/**
 * Base64编解码
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 忽略换行等非Base64字符，无法解码时抛出IOException
	 */
	public static byte[] decode(String base64Code) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(base64Code);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
