/*
 * Checked exception that extends Exception directly and keeps only a message, with no cause.
 */
package com.talvevo.exception;

/**
 * 参数错误
 */
public class ParameterException extends Exception {

	public ParameterException(String msg) {
		super(msg);
	}
}
