/*
 * Checked, message-only exception that tests expect for a certificate past its end date.
 */
package com.talvevo.exception;

/**
 * 证书已过期
 */
public class GACertTimeException extends Exception {

	public GACertTimeException(String msg) {
		super(msg);
	}
}
