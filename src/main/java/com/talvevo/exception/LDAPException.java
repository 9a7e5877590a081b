/*
 * Checked exception that extends Exception directly and keeps only a message, with no cause.
 */
package com.talvevo.exception;

/**
 * LDAP连接异常
 */
public class LDAPException extends Exception {

	public LDAPException(String msg) {
		super(msg);
	}
}
