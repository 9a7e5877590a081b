// Stand-in for the UMS client SDK (the UMS server can't be had).
package com.talvevo.sdk.exception;

public class BusinessException extends Exception {

	public BusinessException(String msg) {
		super(msg);
	}
}
