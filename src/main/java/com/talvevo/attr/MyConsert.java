/*
 * Form-encodes one value with URLEncoder in the named charset, so spaces become '+', and an
 * unknown charset name throws.
 */
package com.talvevo.attr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 表单参数编码，用于HTTP方式发送审计信息
 */
public class MyConsert {

	public static String encode(String value, String charsetName) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, charsetName);
	}
}
