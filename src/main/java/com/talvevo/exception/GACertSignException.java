/*
 * Checked, message-only exception that tests expect when the issuer's key fails the signature.
 */
package com.talvevo.exception;

/**
 * 证书签名校验异常
 */
public class GACertSignException extends Exception {

	public GACertSignException(String msg) {
		super(msg);
	}
}
