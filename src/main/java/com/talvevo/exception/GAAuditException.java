/*
 * Checked exception that carries only a message, with no cause chained.
 */
package com.talvevo.exception;

/**
 * 发送审计信息异常
 */
public class GAAuditException extends Exception {

	public GAAuditException(String msg) {
		super(msg);
	}
}
