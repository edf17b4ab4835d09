/*
 * Wraps an HTTP response in an IOException that has no message. The response field is transient,
 * so it is null after deserialization, and initCause returns this type for chaining.
 */
package com.fenmenia.http;

import java.io.IOException;

public final class ResponseException extends IOException {

    private static final long serialVersionUID = 1L;
    private final transient HttpResponse<?> response;

    public ResponseException(HttpResponse<?> response) {
        this.response = response;
    }

    public HttpResponse<?> getResponse() {
        return response;
    }

    @Override
    public ResponseException initCause(Throwable cause) {
        return (ResponseException) super.initCause(cause);
    }
}
