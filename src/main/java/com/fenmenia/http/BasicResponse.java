/*
 * Holds one finished exchange in immutable fields: the status, the headers, the decoded body and
 * the negotiated protocol, each paired with the request that produced it. uri() and toString()
 * read the request's package-private fields directly, so request must be non-null.
 */
package com.fenmenia.http;

import java.net.URI;

final class BasicResponse<T> implements HttpResponse<T> {

    final int statusCode;
    final HttpRequest request;
    final HttpHeaders headers;
    final T body;
    final HttpClient.Version version;

    BasicResponse(int statusCode, HttpRequest request, HttpHeaders headers, T body, HttpClient.Version version) {
        this.statusCode = statusCode;
        this.request = request;
        this.headers = headers;
        this.body = body;
        this.version = version;
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public int statusCode() {
        return statusCode;
    }

    @Override
    public T body() {
        return body;
    }

    @Override
    public URI uri() {
        return request.uri;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public String toString() {
        return "(" + request.method + " " + request.uri + ") " + statusCode;
    }

    @Override
    public HttpClient.Version version() {
        return version;
    }
}
