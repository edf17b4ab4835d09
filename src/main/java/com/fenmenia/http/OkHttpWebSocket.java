package com.fenmenia.http;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.Buffer;
import okio.ByteString;

/**
 * WebSocket over OkHttp's. OkHttp reads each message as soon as it arrives; here it waits in a
 * queue until request(n) lets the listener have it, one message per unit of demand.
 */
final class OkHttpWebSocket extends WebSocketListener implements WebSocket {

    private final Listener listener;

    /**
     * Returned by buildAsync: completed after onOpen, or failed if the handshake fails.
     */
    private final CompletableFuture<WebSocket> opened = new CompletableFuture<>();

    /**
     * Guarded by this. Demand starts at 1 because onOpen, queued first, needs no request(n).
     */
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();

    private long demand = 1;

    private boolean delivering;

    /**
     * Set once a close arrives, the socket fails or abort is called; nothing is queued after it.
     */
    private boolean inputClosed;

    /**
     * Handed to onError once every message queued before it has been delivered.
     */
    private Throwable failure;

    /**
     * OkHttp sends whole messages only, so parts sent with last == false are kept here until the
     * last one.
     */
    private final StringBuilder textParts = new StringBuilder();

    private final Buffer binaryParts = new Buffer();

    private volatile okhttp3.WebSocket ws;

    private volatile String subprotocol = "";

    private volatile boolean open;

    /**
     * True once the connection is over: closed from both sides, failed or aborted.
     */
    private volatile boolean closed;

    private OkHttpWebSocket(Listener listener) {
        this.listener = listener;
    }

    /**
     * Listener calls run one at a time, in arrival order, on whichever thread finds work to do;
     * a request(n) made from inside a listener call only raises the demand.
     */
    private void drain() {
        synchronized (this) {
            if (delivering) {
                return;
            }
            delivering = true;
        }
        while (true) {
            Runnable next;
            synchronized (this) {
                if (!pending.isEmpty() && demand > 0) {
                    demand--;
                    next = pending.poll();
                } else if (pending.isEmpty() && failure != null) {
                    // onError needs no demand.
                    Throwable t = failure;
                    failure = null;
                    next = () -> listener.onError(this, t);
                } else {
                    delivering = false;
                    return;
                }
            }
            next.run();
        }
    }

    private void enqueue(Runnable r, boolean last) {
        synchronized (this) {
            if (inputClosed) {
                return;
            }
            pending.add(r);
            inputClosed = last;
        }
        drain();
    }

    /**
     * OkHttp's send only queues the message, and refuses it once the socket is closing or closed.
     */
    private CompletableFuture<WebSocket> sent(boolean queued) {
        CompletableFuture<WebSocket> f = new CompletableFuture<>();
        if (queued) {
            f.complete(this);
        } else {
            f.completeExceptionally(new IOException("output closed"));
        }
        return f;
    }

    @Override
    public void onOpen(okhttp3.WebSocket webSocket, Response response) {
        ws = webSocket;
        subprotocol = response.header("Sec-WebSocket-Protocol", "");
        open = true;
        // OkHttp reads no message before this returns, so onOpen comes first.
        enqueue(() -> {
            listener.onOpen(this);
            opened.complete(this);
        }, false);
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, String text) {
        // OkHttp hands over whole messages, so each one is its own last part. Pings and pongs are
        // answered inside OkHttp and never reach the listener.
        enqueue(() -> listener.onText(this, text, true), false);
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
        enqueue(() -> listener.onBinary(this, bytes.asByteBuffer(), true), false);
    }

    @Override
    public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
        enqueue(() -> {
            CompletionStage<?> cs = listener.onClose(this, code, reason);
            // When the listener is done the close is answered with the same code; OkHttp ignores
            // it if a close was already sent. 1005 means the peer gave no code and may not be
            // sent, so 1000 goes instead.
            Runnable reply = () -> webSocket.close(code == 1005 ? 1000 : code, null);
            if (cs == null) {
                reply.run();
            } else {
                cs.whenComplete((r, e) -> reply.run());
            }
        }, true);
    }

    @Override
    public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
        closed = true;
    }

    @Override
    public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
        closed = true;
        if (!open) {
            // A failed handshake only fails the future; the listener hears nothing.
            opened.completeExceptionally(t);
            return;
        }
        synchronized (this) {
            // After a close or abort the failure is not reported.
            if (inputClosed) {
                return;
            }
            inputClosed = true;
            failure = t;
        }
        drain();
    }

    @Override
    public boolean isOpen() {
        return open && !closed;
    }

    /**
     * Drops the queued messages; the listener is called no more, not even onError.
     */
    @Override
    public void abort() {
        synchronized (this) {
            inputClosed = true;
            pending.clear();
            failure = null;
        }
        closed = true;
        ws.cancel();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized CompletableFuture<WebSocket> sendText(CharSequence text, boolean last) {
        textParts.append(text);
        if (!last) {
            return CompletableFuture.completedFuture(this);
        }
        String message = textParts.toString();
        textParts.setLength(0);
        return sent(ws.send(message));
    }

    /**
     * A second close is no error; its future completes normally.
     */
    @Override
    public CompletableFuture<WebSocket> sendClose(int code, String reason) {
        ws.close(code, reason);
        return CompletableFuture.completedFuture(this);
    }

    /**
     * Empty string when the server chose no subprotocol.
     */
    @Override
    public String subprotocol() {
        return subprotocol;
    }

    @Override
    public synchronized CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last) {
        binaryParts.write(ByteString.of(data));
        if (!last) {
            return CompletableFuture.completedFuture(this);
        }
        return sent(ws.send(binaryParts.readByteString()));
    }

    @Override
    public void request(long n) {
        synchronized (this) {
            // Saturates, so request(Long.MAX_VALUE) followed by request(1) stays unbounded.
            demand = Long.MAX_VALUE - demand < n ? Long.MAX_VALUE : demand + n;
        }
        drain();
    }

    static final class BuilderImpl implements WebSocketBuilder {

        private final OkHttpClient client;

        /**
         * Flat list of alternating name and value, as in HttpRequest.
         */
        private final List<String> headers = new ArrayList<>();

        private String subprotocols;

        private Duration connectTimeout;

        BuilderImpl(OkHttpClient client) {
            this.client = client;
        }

        /**
         * Offered in order of preference; a later call replaces the earlier list.
         */
        @Override
        public WebSocketBuilder subprotocols(String mostPreferred, String... lesser) {
            StringBuilder sb = new StringBuilder(mostPreferred);
            for (String s : lesser) {
                sb.append(", ").append(s);
            }
            subprotocols = sb.toString();
            return this;
        }

        @Override
        public WebSocketBuilder header(String name, String value) {
            headers.add(name);
            headers.add(value);
            return this;
        }

        @Override
        public CompletableFuture<WebSocket> buildAsync(URI webSocketURI, Listener listener) {
            // OkHttp turns ws and wss URLs into http and https ones.
            Request.Builder request = new Request.Builder().url(webSocketURI.toString());
            for (int i = 0; i < headers.size(); i += 2) {
                request.addHeader(headers.get(i), headers.get(i + 1));
            }
            if (subprotocols != null) {
                request.header("Sec-WebSocket-Protocol", subprotocols);
            }
            // A derived client keeps the shared interceptors, so the extension offer OkHttp adds
            // is stripped there. As in HttpClient's constructor, the connect timeout replaces
            // the client's.
            OkHttpClient c = client;
            if (connectTimeout != null) {
                c = c.newBuilder()
                        .connectTimeout(HttpClient.toMillisClamped(connectTimeout), TimeUnit.MILLISECONDS)
                        .build();
            }
            OkHttpWebSocket ws = new OkHttpWebSocket(listener);
            c.newWebSocket(request.build(), ws);
            return ws.opened;
        }

        @Override
        public WebSocketBuilder connectTimeout(Duration timeout) {
            this.connectTimeout = timeout;
            return this;
        }
    }
}
