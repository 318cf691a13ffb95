/*
 * Wraps a request failure with an optional cause and an HTTP status; every constructor funnels
 * into the three-argument one, and the others supply -1 when no status applies.
 */
package com.galnelor.iticketnet.http;

/**
 * A request to the server failed. Keeps the HTTP status code where there is one (-1 otherwise).
 */
public class HttpException extends Exception {

	private final int statusCode;

	public HttpException(String detailMessage, Exception throwable, int statusCode) {
		super(detailMessage, throwable);
		this.statusCode = statusCode;
	}

	public HttpException(String detailMessage, Exception throwable) {
		this(detailMessage, throwable, -1);
	}

	/**
	 * The message is copied from the cause, so it may be null.
	 */
	public HttpException(Exception throwable) {
		this(throwable.getMessage(), throwable, -1);
	}

	public HttpException(String detailMessage, int statusCode) {
		this(detailMessage, null, statusCode);
	}

	public HttpException(String detailMessage) {
		this(detailMessage, null, -1);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
