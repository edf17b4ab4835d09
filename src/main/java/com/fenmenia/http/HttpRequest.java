/*
 * Models a request as a URI, a method, headers kept as a flat alternating name/value list, an
 * optional timeout and an optional body publisher. RequestBuilder validates each value as it is
 * set and copies its header list on build, so later builder changes never reach a built request.
 * HttpClient reads the package-private fields directly and can send only ByteArrayPublisher
 * bodies.
 */
package com.fenmenia.http;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class HttpRequest {

    final URI uri;
    final String method;
    /**
     * Alternating name and value entries; names may repeat and keep the case they were given in.
     */
    final List<String> headers;
    /**
     * Null means there is no per-request timeout.
     */
    final Duration timeout;
    /**
     * Null for requests built with GET() or delete().
     */
    final BodyPublisher bodyPublisher;

    HttpRequest(URI uri, String method, List<String> headers, Duration timeout, BodyPublisher bodyPublisher) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.timeout = timeout;
        this.bodyPublisher = bodyPublisher;
    }

    public static RequestBuilder builder() {
        return new RequestBuilder();
    }

    public static RequestBuilder builderFor(URI uri) {
        return new RequestBuilder().uri(uri);
    }

    public Optional<BodyPublisher> getBodyPublisher() {
        return Optional.ofNullable(bodyPublisher);
    }

    /**
     * Builds a fresh case-insensitive view from the raw list on each call.
     */
    public HttpHeaders getHeaders() {
        return new HttpHeaders(headers);
    }

    public String getMethod() {
        return method;
    }

    public Optional<Duration> getTimeout() {
        return Optional.ofNullable(timeout);
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri + " " + method;
    }

    /**
     * Only contentLength is declared; HttpClient also requires instances to be ByteArrayPublisher.
     */
    public interface BodyPublisher {
        long contentLength();
    }

    public static final class BodyPublishers {

        private BodyPublishers() {
        }

        /**
         * Zero-length body; used with GET on HTTP/1.x, it leads to Content-Length: 0 being sent.
         */
        public static BodyPublisher noBody() {
            return new ByteArrayPublisher(new byte[0]);
        }

        /**
         * The array is kept, not copied, so changing it afterwards changes what is sent.
         */
        public static BodyPublisher ofByteArray(byte[] data) {
            Objects.requireNonNull(data);
            return new ByteArrayPublisher(data);
        }

        public static BodyPublisher ofString(String s) {
            return ofStringWithCharset(s, StandardCharsets.UTF_8);
        }

        public static BodyPublisher ofStringWithCharset(String s, Charset charset) {
            return new ByteArrayPublisher(s.getBytes(charset));
        }
    }

    public static final class RequestBuilder {
        private final List<String> headers = new ArrayList<>();
        private URI uri;
        /**
         * A new builder starts as GET with no body.
         */
        private String method = "GET";
        private Duration timeout;
        private BodyPublisher bodyPublisher;

        RequestBuilder() {
        }

        /**
         * Sets the method and the body together, so switching methods never leaves a stale body
         * behind.
         */
        private RequestBuilder withMethod(String method, BodyPublisher bodyPublisher) {
            this.method = method;
            this.bodyPublisher = bodyPublisher;
            return this;
        }

        public RequestBuilder delete() {
            return withMethod("DELETE", null);
        }

        public RequestBuilder GET() {
            return withMethod("GET", null);
        }

        public RequestBuilder post(BodyPublisher body) {
            Objects.requireNonNull(body);
            return withMethod("POST", body);
        }

        public RequestBuilder put(BodyPublisher body) {
            Objects.requireNonNull(body);
            return withMethod("PUT", body);
        }

        public HttpRequest build() {
            URI u = this.uri;
            // The URI is the only required value; uri() has already validated it.
            if (u == null) {
                throw new IllegalStateException("uri is null");
            }
            return new HttpRequest(u,
                    method,
                    new ArrayList<>(headers),
                    timeout,
                    bodyPublisher);
        }

        /**
         * Appends, so repeated names keep every value; setHeader replaces instead.
         */
        public RequestBuilder header(String name, String value) {
            headers.add(Objects.requireNonNull(name));
            headers.add(Objects.requireNonNull(value));
            return this;
        }

        public RequestBuilder headers(String... params) {
            // Needs a non-empty, even count of arguments; headers("A", "1", "B") throws.
            if (params.length == 0 || params.length % 2 != 0) {
                throw new IllegalArgumentException("wrong number, " + params.length + " of parameters");
            }
            for (int i = 0; i < params.length; i += 2) {
                header(params[i], params[i + 1]);
            }
            return this;
        }

        /**
         * Accepts any non-empty method name, but the body must be non-null; pass noBody() for
         * none.
         */
        public RequestBuilder method(String method, BodyPublisher body) {
            Objects.requireNonNull(method);
            if (method.isEmpty()) {
                throw new IllegalArgumentException("illegal method <empty string>");
            }
            Objects.requireNonNull(body);
            return withMethod(method, body);
        }

        public RequestBuilder setHeader(String name, String value) {
            // Scans pairs backwards so that removals never shift pairs not yet visited.
            // [a,1,A,2,b,3] with setHeader("a","9") leaves [b,3,a,9].
            for (int i = headers.size() - 2; i >= 0; i -= 2) {
                if (headers.get(i).equalsIgnoreCase(name)) {
                    headers.remove(i + 1);
                    headers.remove(i);
                }
            }
            return header(name, value);
        }

        /**
         * Positive only; HttpClient uses it as the read timeout and, plus a grace period, as a
         * hard cancel.
         */
        public RequestBuilder timeout(Duration duration) {
            if (duration.isNegative() || duration.isZero()) {
                throw new IllegalArgumentException("Invalid duration: " + duration);
            }
            this.timeout = duration;
            return this;
        }

        /**
         * Accepts only http or https URIs with a host, so http:/path, which has no authority, is
         * rejected.
         */
        public RequestBuilder uri(URI uri) {
            Objects.requireNonNull(uri);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("invalid URI scheme " + scheme);
            }
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("unsupported URI " + uri);
            }
            this.uri = uri;
            return this;
        }
    }

    /**
     * Wraps the caller's array without copying; contentLength is its length.
     */
    static final class ByteArrayPublisher implements BodyPublisher {
        final byte[] bytes;

        ByteArrayPublisher(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public long contentLength() {
            return bytes.length;
        }
    }
}
