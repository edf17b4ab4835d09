/*
 * Runs blocking HTTP exchanges on top of OkHttp. send(HttpRequest, BodyHandler) sends a request
 * and checks the response against the redirect policy. It resends a derived request until no
 * redirect applies or the limit is reached, then decodes only the final body. Each exchange
 * enqueues an OkHttp call on a shared daemon executor and blocks on a future. A per-request
 * RequestTag carries flags between send, the network interceptor, the connect event listener and
 * the error mapper, and one timer thread cancels calls that overrun their timeout.
 */
package com.fenmenia.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpClient {

    /**
     * buildRedirect stops when i >= MAX_REDIRECTS, and the counter starts at 1. So at most four
     * redirects are followed, five requests in all, before the last 3xx response is returned as
     * is.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Added to the request timeout for the timer-driven cancel, so OkHttp's own read timeout
     * normally fires first. For example, a 2 s timeout gives a 2000 ms read timeout and a cancel
     * at 2250 ms.
     */
    private static final long CANCEL_GRACE_MILLIS = 250;

    /**
     * Static fields initialise in textual order. createClient reads EXECUTOR and TIMER, so both
     * must stay declared above SHARED_CLIENT, or they would still be null when it runs.
     */
    static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(threadFactory("http"));

    static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(1, threadFactory("http-reloj"));

    /**
     * Every HttpClient derives from this one client through newBuilder, so all of them share its
     * dispatcher, connection pool and interceptors.
     */
    private static final OkHttpClient SHARED_CLIENT = createClient();

    private final OkHttpClient client;

    private final Duration connectTimeout;

    private final Redirect redirect;

    private final Version version;

    /**
     * If the builder sets no connect timeout, the shared value of 0 (no limit) stays. HTTP_1_1
     * pins the protocol list, while HTTP_2 keeps OkHttp's default negotiation.
     */
    private HttpClient(ClientBuilder b) {
        OkHttpClient.Builder ob = SHARED_CLIENT.newBuilder();
        if (b.connectTimeout != null) {
            ob.connectTimeout(toMillisClamped(b.connectTimeout),
                    TimeUnit.MILLISECONDS);
        }
        if (b.version == Version.HTTP_1_1) {
            ob.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        this.client = ob.build();
        this.connectTimeout = b.connectTimeout;
        this.redirect = b.redirect;
        this.version = b.version;
    }

    /**
     * Returns the next request to send for resp, or null to stop; i counts the redirects taken so
     * far, starting at 1. Only 301, 302, 303, 307 and 308 qualify, and only under a policy other
     * than NEVER.
     */
    private HttpRequest buildRedirect(BasicResponse<byte[]> resp, int i) throws IOException {
        int code = resp.statusCode;
        if (redirect == Redirect.NEVER ||
                (code != 301 && code != 302 && code != 303 && code != 307 && code != 308)) {
            return null;
        }
        HttpRequest oldReq = resp.request;

        URI newUri;
        try {
            newUri = oldReq.uri.resolve(URI.create(resp.headers.firstValue("Location").orElseThrow(IllegalArgumentException::new)));
        }
        catch (IllegalArgumentException iae) {
            // A bad Location ends the exchange with an IOException instead of returning the 3xx
            // response.
            throw new IOException("Invalid redirection", new UncheckedIOException(new IOException("Invalid redirection")));
        }
        String newUriScheme = newUri.getScheme() == null ? "" : newUri.getScheme();

        // only follow http(s) targets that the redirect policy allows
        boolean okScheme = !(!newUriScheme.equalsIgnoreCase("https") && !newUriScheme.equalsIgnoreCase("http"));
        // Under NORMAL, a redirect is followed only to the same scheme or to https, so https to
        // http is refused. ALWAYS accepts any http or https target.
        boolean slowDownRedirect = (redirect == Redirect.ALWAYS || newUriScheme.equalsIgnoreCase(oldReq.uri.getScheme()) || newUriScheme.equalsIgnoreCase("https"));
        // A refused target, or reaching the limit, returns null, so the caller gets this 3xx
        // response itself.
        if (!okScheme || !slowDownRedirect || i >= MAX_REDIRECTS) {
            return null;
        }

        // A 303, or a 301 or 302 answering a POST, is resent as GET without a body. A 307 or 308
        // keeps both the method and the body.
        boolean dropHeaders = code == 303 || ((code == 301 || code == 302) && oldReq.method.equals("POST"));
        List<String> lsi = oldReq.headers;
        // Across origins (a different scheme, host or effective port), Authorization, Cookie and
        // Proxy-Authorization are dropped, matched case-insensitively. A same-origin redirect
        // reuses the old header list unchanged.
        if (!isSameOrigin(oldReq.uri, newUri)) {
            List<String> l = new ArrayList<String>();
            for (int j = 0; j < oldReq.headers.size(); j += 2) {
                String nm = oldReq.headers.get(j);
                if (!(nm.equalsIgnoreCase("Authorization") || nm.equalsIgnoreCase("Cookie") || nm.equalsIgnoreCase("Proxy-Authorization"))) {
                    l.add(nm);
                    l.add(oldReq.headers.get(j + 1));
                }

            }
            lsi = l;
        }

        // The old timeout carries over, so each hop gets its own full timeout.
        return new HttpRequest(newUri, dropHeaders ? "GET" : oldReq.method, lsi, oldReq.timeout,
                dropHeaders ? null : oldReq.bodyPublisher);
    }

    /**
     * OkHttp reads the zero timeouts as no limit, which leaves timeouts to the per-client and
     * per-request settings. OkHttp's own redirect following is off so that buildRedirect decides.
     */
    private static OkHttpClient createClient() {
        // Cancelled timeout tasks leave the timer queue at once instead of waiting there until
        // their delay ends.
        TIMER.setRemoveOnCancelPolicy(true);
        // The dispatcher runs calls on EXECUTOR and allows up to 1000 concurrent calls in total
        // and per host.
        Dispatcher d = new Dispatcher(EXECUTOR);
        d.setMaxRequests(1000);
        d.setMaxRequestsPerHost(1000);
        return new OkHttpClient.Builder()
                .dispatcher(d)
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    // Application interceptor: strips Sec-WebSocket-Extensions from every call
                    // made through this client.
                    Request rq = chain.request();
                    if (rq.header("Sec-WebSocket-Extensions") != null) {
                        rq = rq.newBuilder().removeHeader("Sec-WebSocket-Extensions").build();
                    }
                    return chain.proceed(rq);
                })
                .addNetworkInterceptor(chain -> {
                    // Network interceptor: only requests carrying a RequestTag, which send
                    // attaches, are rewritten; untagged requests pass through unchanged.
                    Request rq = chain.request();
                    RequestTag rt = rq.tag(RequestTag.class);
                    if (rt == null) {
                        return chain.proceed(rq);
                    }
                    Request.Builder bd = rq.newBuilder();
                    // Only the exact value "Keep-Alive" is removed; other Connection values stay.
                    if (Objects.equals("Keep-Alive", rq.header("Connection"))) {
                        bd.removeHeader("Connection");
                    }
                    // Removes the identity placeholder that send added, so the request on the wire
                    // carries no Accept-Encoding unless the caller set one.
                    if (rt.disableEncoding) {
                        bd.removeHeader("Accept-Encoding");
                    }
                    boolean h2c = chain.connection() != null && chain.connection().protocol() == Protocol.HTTP_2;
                    // empty bodies get an explicit Content-Length on HTTP/1.x only
                    if (rt.needsEmptyContentLength && !h2c) {
                        bd.header("Content-Length", "0");
                    }
                    // On HTTP/2, a Content-Length of "0" is removed.
                    if (h2c && "0".equals(rq.header("Content-Length"))) {
                        bd.removeHeader("Content-Length");
                    }
                    return chain.proceed(bd.build());
                })
                .eventListener(new EventListener() {
                    // Flags the tag while a socket connect is in progress; toIOException reads the
                    // flag to tell a connect timeout from a request timeout.
                    private void markConnecting(Call call, boolean connecting) {
                        RequestTag rt = call.request().tag(RequestTag.class);
                        if (rt != null) {
                            rt.connecting = connecting;
                        }
                    }

                    @Override
                    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                        markConnecting(call, true);
                    }

                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                        markConnecting(call, false);
                    }
                })
                .build();
    }

    /**
     * GET and HEAD never get a body. POST, PUT, PATCH, PROPPATCH and REPORT get an empty body when
     * none was given, because OkHttp rejects those methods without one, and other methods pass
     * null through. A non-null publisher must be a ByteArrayPublisher, or the cast throws
     * ClassCastException.
     */
    private static RequestBody bodyOf(HttpRequest req) {
        byte[] body = req.bodyPublisher == null ? null :
                ((HttpRequest.ByteArrayPublisher) req.bodyPublisher).bytes;
        String method = req.method;
        boolean hasBody = !method.equals("GET") && !method.equals("HEAD");
        if (!hasBody) return null;

        boolean nullPermitted = !method.equals("POST") && !method.equals("PUT") &&
                !method.equals("PATCH") && !method.equals("PROPPATCH") && !method.equals("REPORT");
        if (body == null) {
            return !nullPermitted ? RequestBody.create(new byte[0], null) : null;
        }
        return RequestBody.create(body, null);
    }

    /**
     * Flattens OkHttp headers into alternating name/value entries in wire order, keeping repeated
     * names, for the HttpHeaders constructor.
     */
    static HttpHeaders headersOf(Response r) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < r.headers().size(); i++) {
            l.add(r.headers().name(i));
            l.add(r.headers().value(i));
        }
        return new HttpHeaders(l);
    }

    /**
     * Daemon threads keep pending HTTP work from holding the JVM open, and uncaught exceptions go
     * to stderr.
     */
    private static ThreadFactory threadFactory(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((x, ex) -> ex.printStackTrace());
            return t;
        };
    }

    private static boolean isSameOrigin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme()) &&
                String.valueOf(a.getHost()).equalsIgnoreCase(String.valueOf(b.getHost())) &&
                effectivePort(a) == effectivePort(b);
    }


    /**
     * Clamps to the range 1 to Integer.MAX_VALUE ms, so a 500 µs duration becomes 1 rather than 0,
     * which OkHttp would read as no timeout.
     */
    static long toMillisClamped(Duration duration) {
        return Math.max(1, Math.min(Integer.MAX_VALUE, duration.toMillis()));
    }

    public static ClientBuilder builder() {
        return new ClientBuilder();
    }

    public static HttpClient create() {
        return builder().build();
    }

    /**
     * Performs a single exchange with no redirect handling and blocks until a fully buffered
     * response or a failure arrives.
     */
    private BasicResponse<byte[]> send(HttpRequest req) throws IOException, InterruptedException {
        RequestTag requestTag = new RequestTag();
        Request.Builder request = new Request.Builder()
                .url(req.uri.toString())
                .tag(RequestTag.class, requestTag);
        for (int i = 0; i < req.headers.size(); i += 2) {
            request.addHeader(req.headers.get(i), req.headers.get(i + 1));
        }
        // When the caller sets no Accept-Encoding, identity is set and flagged so that the network
        // interceptor strips it later. Its presence stops OkHttp from adding its own gzip header.
        if (!req.getHeaders().firstValue("Accept-Encoding").isPresent()) {
            request.header("Accept-Encoding", "identity");
            requestTag.disableEncoding = true;
        }
        RequestBody body = bodyOf(req);
        request.method(req.method, body);

        // body is null while a publisher is present only for GET or HEAD (see bodyOf). A
        // zero-length publisher there still makes the interceptor add Content-Length: 0 on
        // HTTP/1.x.
        requestTag.needsEmptyContentLength = body == null &&
                req.bodyPublisher != null && req.bodyPublisher.contentLength() == 0;

        OkHttpClient client = this.client;
        // The per-request timeout becomes the read timeout on a derived client that still shares
        // the base dispatcher and pools.
        if (req.timeout != null) {
            client = client.newBuilder()
                    .readTimeout(toMillisClamped(req.timeout), TimeUnit.MILLISECONDS)
                    .build();
        }

        Call call = client.newCall(request.build());

        CompletableFuture<BasicResponse<byte[]>> result = new CompletableFuture<>();

        ScheduledFuture<?> timeout = null;
        if (req.timeout != null) {
            // A backstop cancel. It marks the tag before cancelling, so the resulting failure maps
            // to a timeout instead of a plain cancellation.
            timeout = TIMER.schedule(() -> {
                requestTag.timedOut = true;
                call.cancel();
            }, toMillisClamped(req.timeout) + CANCEL_GRACE_MILLIS, TimeUnit.MILLISECONDS);
        }
        ScheduledFuture<?> finalTimeout = timeout;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response resp) {
                // The timer stops once headers arrive, so it cannot cut off the body read below;
                // OkHttp's read timeout still applies during that read.
                if (finalTimeout != null) {
                    finalTimeout.cancel(false);
                }
                // Closing through try-with-resources releases the response even when reading the
                // body fails.
                try (Response r = resp) {
                    // HTTP/1.0 and HTTP/1.1 both map to HTTP_1_1; any other protocol maps to
                    // HTTP_2.
                    Version protocol = (r.protocol() == Protocol.HTTP_1_1 || r.protocol() == Protocol.HTTP_1_0) ?
                            Version.HTTP_1_1 : Version.HTTP_2;
                    result.complete(new BasicResponse<>(
                            r.code(),
                            req,
                            headersOf(r),
                            r.body().bytes(),
                            protocol));
                } catch (IOException | RuntimeException ex) {
                    result.completeExceptionally(ex);
                }
            }
        });
        try {
            return result.get();
        } catch (InterruptedException ie) {
            // Cancels the in-flight call before rethrowing, so no work continues for an abandoned
            // request.
            call.cancel();
            throw ie;
        } catch (ExecutionException ee) {
            throw toIOException(ee.getCause(), requestTag);
        } finally {
            // Runs on every exit path, including failure and interruption.
            if (timeout != null) {
                timeout.cancel(false);
            }
        }
    }

    /**
     * A missing port defaults to 443 for https and to 80 for any other scheme.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    /**
     * A timeout is detected either by the timer's flag or by a SocketTimeoutException. During
     * connect it becomes an HttpConnectTimeoutException whose ConnectException cause wraps the
     * original; otherwise it becomes an HttpException. Other IOExceptions pass through, and non-IO
     * causes are wrapped with their message, or "null" when they have none.
     */
    private static IOException toIOException(Throwable e, RequestTag requestTag) {
        if (requestTag.timedOut || e instanceof SocketTimeoutException) {
            if (!requestTag.connecting) {
                return new HttpException("request timed out");
            }
            HttpConnectTimeoutException te = new HttpConnectTimeoutException("HTTP connect timed out");
            te.initCause(new ConnectException("HTTP connect timed out").initCause(e));
            return te;
        }
        if (e instanceof IOException) {
            return (IOException) e;
        }
        return new IOException(String.valueOf(e.getMessage()), e);
    }

    public Optional<Duration> getConnectTimeout() {
        return Optional.ofNullable(connectTimeout);
    }

    public Redirect getRedirect() {
        return redirect;
    }

    /**
     * The WebSocket builder receives this client's OkHttpClient, with its connect timeout and
     * protocol settings.
     */
    public WebSocket.WebSocketBuilder newWebSocketBuilder() {
        return new OkHttpWebSocket.BuilderImpl(client);
    }

    /**
     * Applies bodyHandler only to the last response; earlier bodies are read and then dropped.
     * Under ALWAYS with a chain of 3xx answers, the responses checked with counters 1 to 4 may
     * each yield a new request. The fifth response meets the limit and is returned even if it is a
     * 3xx.
     */
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
        Objects.requireNonNull(bodyHandler);
        Objects.requireNonNull(request);
        HttpRequest newRequest = request;
        int redirects = 1;
        BasicResponse<byte[]> response;
        do {
            response = send(newRequest);
            newRequest = buildRedirect(response, redirects);
            redirects++;
        } while (newRequest != null);
        return new BasicResponse<T>(
                response.statusCode,
                response.request,
                response.headers,
                bodyHandler.handle(response.headers, response.body),
                response.version
        );

    }

    public Version getVersion() {
        return version;
    }

    /**
     * Reported on responses from the negotiated protocol; in the builder, HTTP_1_1 restricts the
     * client to HTTP/1.1.
     */
    public enum Version {
        HTTP_1_1, HTTP_2
    }

    /**
     * NEVER returns every 3xx as is, NORMAL follows only to the same scheme or to https, and
     * ALWAYS follows any http or https target.
     */
    public enum Redirect {
        NEVER, ALWAYS,
        NORMAL
    }

    public static final class ClientBuilder {

        /**
         * Null keeps the shared client's no-limit connect timeout.
         */
        private Duration connectTimeout;

        private Redirect redirect = Redirect.NEVER;

        private Version version = Version.HTTP_2;

        ClientBuilder() {
        }

        public HttpClient build() {
            return new HttpClient(this);
        }

        /**
         * Rejects zero and negative durations; accepted values are later clamped to at least 1 ms.
         */
        public ClientBuilder connectTimeout(Duration duration) {
            if (duration.isNegative() || duration.isZero()) {
                throw new IllegalArgumentException("Invalid duration: " + duration);
            }
            this.connectTimeout = duration;
            return this;
        }

        public ClientBuilder followRedirects(Redirect redirect) {
            Objects.requireNonNull(redirect);
            this.redirect = redirect;
            return this;
        }

        public ClientBuilder version(Version version) {
            Objects.requireNonNull(version);
            this.version = version;
            return this;
        }

    }

    /**
     * Per-call state attached as the OkHttp request tag, linking send, the network interceptor,
     * the event listener and toIOException.
     */
    private static final class RequestTag {

        /**
         * Written on the timer thread and read on the caller thread.
         */
        volatile boolean timedOut;

        /**
         * Written by OkHttp event callbacks on executor threads.
         */
        volatile boolean connecting;

        /**
         * Like needsEmptyContentLength, set before the call is enqueued and only read afterwards.
         */
        boolean disableEncoding;

        boolean needsEmptyContentLength;

    }
}
