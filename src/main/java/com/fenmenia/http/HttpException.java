/*
 * Base IOException for this package's HTTP failures, e.g. request timeouts.
 */
package com.fenmenia.http;

import java.io.IOException;

public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    public HttpException(String t) {
        super(t);
    }
}
