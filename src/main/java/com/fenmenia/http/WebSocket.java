/*
 * Declares the WebSocket contract: sending text, binary and close frames, aborting, and delivering
 * incoming messages to a Listener on demand through request. Each default Listener callback except
 * onError and onClose calls request(1) after handling its event. An override that replaces one of
 * them must request more itself to keep that behaviour.
 */
package com.fenmenia.http;

import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface WebSocket {
    int DEFAULT_TIMEOUT_MS = 1000;

    boolean isOpen();

    void abort();

    boolean isClosed();

    CompletableFuture<WebSocket> sendText(CharSequence text, boolean last);

    CompletableFuture<WebSocket> sendClose(int code, String reason);

    String subprotocol();

    CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last);

    void request(long n);

    interface Listener {

        default CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            ws.request(1);
            return null;
        }

        default void onError(WebSocket webSocket, Throwable error) {
        }

        default void onOpen(WebSocket webSocket) {
            webSocket.request(1);
        }

        default CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            ws.request(1);
            return null;
        }

        default CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean lastText) {
            webSocket.request(1);
            return null;
        }

        default CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean lastBinary) {
            webSocket.request(1);
            return null;
        }

        /**
         * Unlike the message callbacks, it requests nothing further.
         */
        default CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            return null;
        }

    }

    /**
     * subprotocols takes one preferred name plus optional others; buildAsync returns a future of
     * the connected socket.
     */
    interface WebSocketBuilder {
        WebSocketBuilder subprotocols(String mostPreferred, String... lesser);

        WebSocketBuilder header(String name, String value);

        CompletableFuture<WebSocket> buildAsync(URI webSocketURI, Listener listener);

        WebSocketBuilder connectTimeout(Duration timeout);
    }
}
