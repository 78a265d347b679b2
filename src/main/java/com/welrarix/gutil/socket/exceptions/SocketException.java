/*
 * A checked exception that carries an exceptionType string alongside the message and an optional
 * cause, so callers can branch on a category.
 */
package com.welrarix.gutil.socket.exceptions;

public class SocketException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String exceptionType;

	public SocketException(final String exceptionType, final String message, final Throwable e) {
		super(message, e);
		this.exceptionType = exceptionType;
	}

	public SocketException(final String exceptionType, final String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public String getExceptionType() {
		return this.exceptionType;
	}
}
