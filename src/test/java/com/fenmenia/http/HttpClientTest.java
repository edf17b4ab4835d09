/*
 * Runs the HttpClient against a MockWebServer on loopback that starts before each test and shuts
 * down after it. The tests cover a GET with its status, headers and body; WebSocket messages held
 * back until request() asks for them; redirects, which are followed only under the NORMAL policy
 * and lose the Authorization header across origins; and a read timeout that surfaces as a plain
 * HttpException.
 */
package com.fenmenia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Turns the server's URL for a path into the URI that the request builder takes.
     */
    private URI uri(MockWebServer s, String path) {
        return s.url(path).uri();
    }

    @Test
    public void getReturnsStatusHeadersAndBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Sala", "uno").setBody("hola"));

        HttpResponse<String> r = HttpClient.create().send(
                HttpRequest.builderFor(uri(server, "/api/salas?x=1")).GET().build(),
                HttpResponse.BodyHandlers.ofString());

        assertEquals(201, r.statusCode());
        // The header was set as "X-Sala" and is looked up as "x-sala", so the lookup has to ignore
        // case.
        assertEquals("uno", r.headers().firstValue("x-sala").orElse(null));
        assertEquals("hola", r.body());
        RecordedRequest seen = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", seen.getMethod());
        // The query string must reach the server unchanged.
        assertEquals("/api/salas?x=1", seen.getPath());
    }

    @Test
    public void webSocketDeliversOnlyOnDemandThenClose() throws Exception {
        // The server echoes the first text back and then closes with code 1000 and reason "chau".
        server.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
            @Override
            public void onMessage(okhttp3.WebSocket ws, String text) {
                ws.send(text);
                ws.close(1000, "chau");
            }
        }));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each callback goes into a queue, so timed polls can check the order of events and that
        // none has arrived.
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public void onOpen(WebSocket ws) {
                events.add("open");
                // no request(1): the echo must wait
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                events.add("text " + data + " " + last);
                return WebSocket.Listener.super.onText(ws, data, last);
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                events.add("close " + code + " " + reason);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                events.add("error " + error);
            }
        };
        // Built by hand with the ws scheme and the same port as the server.
        URI wsUri = URI.create("ws://127.0.0.1:" + server.getPort() + "/client?id=abc");

        WebSocket ws = HttpClient.create().newWebSocketBuilder()
                .buildAsync(wsUri, listener).get(5, TimeUnit.SECONDS);
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        assertTrue(ws.isOpen());
        // The returned stage completes with the same WebSocket.
        assertSame(ws, ws.sendText("hola", true).get(5, TimeUnit.SECONDS));

        // onOpen requested nothing, so no echo may arrive within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // A single request lets the echo through, and the test expects the close event to follow
        // without another request.
        ws.request(1);
        assertEquals("text hola true", events.poll(5, TimeUnit.SECONDS));
        assertEquals("close 1000 chau", events.poll(5, TimeUnit.SECONDS));

        RecordedRequest upgrade = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/client?id=abc", upgrade.getPath());
        // The upgrade request must not offer any extension.
        assertNull(upgrade.getHeader("Sec-WebSocket-Extensions"));
        // Polls up to 50 × 100 ms = 5 s for the closed state.
        for (int i = 0; i < 50 && !ws.isClosed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ws.isClosed());
        // No further event, such as an error, may follow the close.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void redirectsFollowPolicyAndDropCredentialsAcrossOrigins() throws Exception {
        // A second server on another port counts as a different origin.
        MockWebServer other = new MockWebServer();
        other.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            MockResponse moved = new MockResponse().setResponseCode(302)
                    .setHeader("Location", uri(other, "/destino").toString());
            // Enqueued twice because the same request is sent twice, first by a client that
            // doesn't follow and then by one that does.
            server.enqueue(moved);
            server.enqueue(moved);
            other.enqueue(new MockResponse().setBody("llegó"));
            HttpRequest req = HttpRequest.builderFor(uri(server, "/origen"))
                    .header("Authorization", "Bearer x").header("User-Agent", "prueba").GET().build();

            // A client from create() returns the 302 as it is.
            assertEquals(302, HttpClient.create().send(req, HttpResponse.BodyHandlers.discarding()).statusCode());

            HttpResponse<String> r = HttpClient.builder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(req, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode());
            assertEquals("llegó", r.body());
            // uri() reports where the redirect ended.
            assertEquals(uri(other, "/destino"), r.uri());
            RecordedRequest seen = other.takeRequest(5, TimeUnit.SECONDS);
            // Authorization is dropped on the move to another origin, while User-Agent is kept.
            assertNull(seen.getHeader("Authorization"));
            assertEquals("prueba", seen.getHeader("User-Agent"));
            // Only the following client reached the second server.
            assertEquals(1, other.getRequestCount());
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void readTimeoutBecomesHttpException() throws Exception {
        // The headers come 1 s late, well past the 200 ms timeout.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        try {
            HttpClient.create().send(
                    HttpRequest.builderFor(uri(server, "/lento")).timeout(Duration.ofMillis(200)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // fail() throws an AssertionError, which the HttpException catch below doesn't take.
            fail("no timeout");
        } catch (HttpException e) {
            // a plain HttpException, not the connect-timeout subclass
            assertEquals(HttpException.class, e.getClass());
        }
    }
}
