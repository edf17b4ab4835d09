/*
 * Signals a timeout during connect; catching HttpException also catches it.
 */
package com.fenmenia.http;

public class HttpConnectTimeoutException extends HttpException{

    private static final long serialVersionUID = 1L;

    public HttpConnectTimeoutException(String t) {
        super(t);
    }
}
