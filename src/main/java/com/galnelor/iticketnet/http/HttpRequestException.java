/*
 * Exception type for failures while building or handling an HTTP request. Each constructor
 * forwards its message, cause and optional status code unchanged to the matching HttpException
 * constructor.
 */
package com.galnelor.iticketnet.http;

/**
 * Signals that there is an error creating or processing the HttpRequest.
 */
public class HttpRequestException extends HttpException {

	public HttpRequestException(String detailMessage, Exception throwable, int statusCode) {
		super(detailMessage, throwable, statusCode);
	}

	public HttpRequestException(String detailMessage, Exception throwable) {
		super(detailMessage, throwable);
	}

	public HttpRequestException(Exception throwable) {
		super(throwable);
	}

	public HttpRequestException(String detailMessage, int statusCode) {
		super(detailMessage, statusCode);
	}

	public HttpRequestException(String detailMessage) {
		super(detailMessage);
	}
}
