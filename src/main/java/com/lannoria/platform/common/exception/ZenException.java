/*
 * A checked exception carrying only a message, used for request failures.
 */
package com.lannoria.platform.common.exception;

public class ZenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZenException(String message) {
		super(message);
	}
}
