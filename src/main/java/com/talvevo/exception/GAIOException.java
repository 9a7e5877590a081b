/*
 * Checked, message-only exception that tests expect when the issuer isn't among the cached
 * certificates.
 */
package com.talvevo.exception;

/**
 * 缓存数据读取异常
 */
public class GAIOException extends Exception {

	public GAIOException(String msg) {
		super(msg);
	}
}
