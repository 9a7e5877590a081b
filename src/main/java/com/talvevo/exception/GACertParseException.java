/*
 * Checked, message-only exception that tests expect for a not-yet-valid certificate or missing
 * codes.
 */
package com.talvevo.exception;

/**
 * 证书解析异常
 */
public class GACertParseException extends Exception {

	public GACertParseException(String msg) {
		super(msg);
	}
}
