/*
 * Checked exception that extends Exception directly and keeps only a message, with no cause.
 */
package com.talvevo.exception;

/**
 * 访问PMI之LDAP异常
 */
public class PMILDAPException extends Exception {

	public PMILDAPException(String msg) {
		super(msg);
	}
}
