/*
 * Checked exception that extends Exception directly and keeps only a message, with no cause.
 */
package com.talvevo.exception;

/**
 * 访问PKI之LDAP异常
 */
public class PKILDAPException extends Exception {

	public PKILDAPException(String msg) {
		super(msg);
	}
}
