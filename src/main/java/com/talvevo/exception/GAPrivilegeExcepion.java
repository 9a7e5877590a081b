/*
 * Checked exception that extends Exception directly and keeps only a message, with no cause.
 */
package com.talvevo.exception;

/**
 * 获取用户权限异常
 */
public class GAPrivilegeExcepion extends Exception {

	public GAPrivilegeExcepion(String msg) {
		super(msg);
	}
}
