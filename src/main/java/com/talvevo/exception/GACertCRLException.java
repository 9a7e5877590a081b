/*
 * Checked, message-only exception that tests expect when a revoked certificate meets the CRL
 * check.
 */
package com.talvevo.exception;

/**
 * 证书已被注销
 */
public class GACertCRLException extends Exception {

	public GACertCRLException(String msg) {
		super(msg);
	}
}
