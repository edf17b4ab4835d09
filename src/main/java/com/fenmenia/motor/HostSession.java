package com.fenmenia.motor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sala de sesión LAN: servidor HTTP/WebSocket mínimo sobre sockets del JDK.
 *
 * El host se conecta a {@code ws://host:port/host}; los clientes a
 * {@code ws://host:port/client?id=<token>}. Además contesta {@code OPTIONS} y
 * {@code POST /rs/api/host}; el resto de peticiones HTTP va al {@link RequestHandler}.
 *
 * Mensajes: el host emite {@code 7+estado} y el servidor lo cachea; el host contesta a
 * un cliente con {@code 0/1/4 + clientId} (0 = cerrar con código); cada cliente habla
 * al host con {@code 1} o {@code 4}, que el servidor reenvía con su {@code clientId}.
 */
final class HostSession implements Closeable {

    /** Límite de cuerpo por mensaje/frame (4 MB). */
    private static final int MAX_BODY_SIZE = 4 * 1024 * 1024;

    private final ServerSocket serverSocket;
    private final String token;
    private final Map<Long, Session> clients = new ConcurrentHashMap<>();
    private final AtomicLong nextClientId = new AtomicLong(1);
    private volatile Session hostSession;
    private volatile boolean closed;

    /** Caché del último estado del host (body del frame) para los clientes que entran tarde. */
    private volatile byte[] state;

    /** Resolutor de las peticiones HTTP que la sala no contesta por sí misma. */
    private volatile RequestHandler handler;

    private HostSession(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        // Token: prefijo lan + valor aleatorio en base36.
        this.token = "lan" + Long.toString(
                Math.abs(new SecureRandom().nextLong()) % 2176782336L, 36);
    }

    /** Abre el servidor en el puerto dado y arranca el hilo que acepta conexiones. */
    static HostSession start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        HostSession s = new HostSession(ss);
        Thread accept = new Thread(s::acceptLoop, "cartero");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    /** @return el puerto real donde escucha. */
    int getPort() { return serverSocket.getLocalPort(); }
    String getToken() { return token; }
    /** Estado cacheado del último {@code 7+...} (o {@code null} si aún ninguno). */
    byte[] getState() { return state; }
    int clientCount() { return clients.size(); }
    boolean hasHost() { return hostSession != null; }

    /** URL HTTP local de la sala. */
    String hostUrl() { return "http://127.0.0.1:" + getPort() + "/rs/api/host"; }
    /** URL WebSocket donde conectarse; {@code hostIp} = la IP del propio dispositivo. */
    String wsUrl(String hostIp) { return "ws://" + hostIp + ":" + getPort() + "/"; }

    void setHandler(RequestHandler handler) { this.handler = handler; }

    @Override public void close() {
        closed = true;
        try { serverSocket.close(); } catch (IOException ignored) { }
        Session h = hostSession;
        if (h != null) h.closeWith(1001);
        for (Session c : clients.values()) c.closeWith(4001);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket sock = serverSocket.accept();
                Thread t = new Thread(() -> handleSocket(sock), "cartero-conexion");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    /**
     * Una conexión = una petición HTTP: las cortas se contestan y se cierra; un
     * upgrade a WebSocket se habla hasta que uno se va. Cualquier error cierra el socket.
     */
    private void handleSocket(Socket sock) {
        try {
            sock.setTcpNoDelay(true);
            InputStream in = sock.getInputStream();
            String head = readHeaderBlock(in);
            if (head == null) { sock.close(); return; }
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) { sock.close(); return; }
            String method = first[0];
            String target = first[1];
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(c + 1).trim());
            }
            String ip = sock.getInetAddress() == null ? "" : sock.getInetAddress().getHostAddress();
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                upgradeWebSocket(sock, in, target, headers, ip); // sigue hablándose hasta que muere
                return;
            }
            int len = 0;
            try { len = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
            catch (NumberFormatException ignored) { }
            if (len < 0 || len > MAX_BODY_SIZE) {
                writeResponse(sock, new Response(413, "text/plain",
                        "muy grande".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            byte[] body = new byte[len];
            new DataInputStream(in).readFully(body);
            Response resp = dispatch(method, target, headers, body, ip);
            writeResponse(sock, resp);
        } catch (IOException | RuntimeException e) {
            try { sock.close(); } catch (IOException ignored) { }
        }
    }

    /** Contesta OPTIONS y el POST de la sala; lo demás va al resolutor, o 404. */
    private Response dispatch(String method, String target, Map<String, String> headers,
                              byte[] body, String ip) {
        String path = target.split("\\?")[0];
        if ("OPTIONS".equals(method)) return new Response(204, "text/plain", null);
        if ("POST".equals(method) && path.endsWith("/rs/api/host")) {
            return Response.json("{\"data\":{\"action\":\"connect\",\"url\":\""
                    + "ws://127.0.0.1:" + getPort() + "/host\",\"token\":\"lan\"}}");
        }
        RequestHandler h = handler;
        Response resp = h == null ? null : h.handle(method, target, headers, body, ip);
        return resp != null ? resp
                : new Response(404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
    }

    /** Lee la cabecera hasta {@code \r\n\r\n}; {@code null} si se corta o pasa de 16 KB. */
    private static String readHeaderBlock(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        int a = 0, b = 0, c = 0;
        while (baos.size() < 16384) {
            int read = in.read();
            if (read < 0) return null;
            baos.write(read);
            if (a == '\r' && b == '\n' && c == '\r' && read == '\n') {
                return new String(baos.toByteArray(), 0, baos.size() - 4, StandardCharsets.ISO_8859_1);
            }
            a = b; b = c; c = read;
        }
        return null;
    }

    /**
     * Upgrade WebSocket (RFC 6455) sobre el mismo socket del HTTP, a mano.
     * Ruta "/host" = el host de la sala; "/client" = un visitante con el token en la query.
     */
    private void upgradeWebSocket(Socket sock, InputStream in, String target,
                                  Map<String, String> headers, String ip) throws IOException {
        String wk = headers.get("sec-websocket-key");
        if (wk == null) { sock.close(); return; }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(
                            (wk + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                    .getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            sock.close();
            return;
        }
        OutputStream out = sock.getOutputStream();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Session session = new Session(sock, out, ip);
        String path = target.split("\\?")[0];
        if (path.endsWith("/host")) {
            // Solo el propio dispositivo puede hacer de host.
            if (!sock.getInetAddress().isLoopbackAddress()) {
                session.closeWith(4001);
                return;
            }
            Session prev = hostSession;
            hostSession = session;
            if (prev != null) prev.closeWith(1001);
            // Al abrir el canal se manda al host un frame 5 con el token.
            byte[] tok = token.getBytes(StandardCharsets.UTF_8);
            byte[] f = new byte[2 + tok.length];
            f[0] = 5; f[1] = (byte) tok.length; System.arraycopy(tok, 0, f, 2, tok.length);
            session.sendBinary(f);
            try {
                pumpFrames(session, in, true);
            } finally {
                if (hostSession == session) hostSession = null;
                session.closeWith(1000);
            }
        } else if (path.endsWith("/client")) {
            // Sin host o con un id distinto del token: se rechaza.
            if (hostSession == null || !token.equals(queryParam(target, "id"))) {
                session.closeWith(4001);
                return;
            }
            session.clientId = nextClientId.getAndIncrement();
            clients.put(session.clientId, session);
            try {
                pumpFrames(session, in, false);
            } finally {
                clients.remove(session.clientId);
                session.closeWith(1000);
            }
        } else {
            session.closeWith(4000);
        }
    }

    /** Valor URL-decodificado de un parámetro de la query, o {@code null}. */
    private static String queryParam(String target, String name) {
        int q = target.indexOf('?');
        if (q < 0) return null;
        for (String kv : target.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && kv.substring(0, e).equals(name)) {
                try { return URLDecoder.decode(kv.substring(e + 1), "UTF-8"); }
                catch (UnsupportedEncodingException | RuntimeException x) { return null; }
            }
        }
        return null;
    }

    /** Lee frames en bucle y emboca cada mensaje completo al remitente correcto. */
    private void pumpFrames(Session session, InputStream in, boolean fromHost) throws IOException {
        DataInputStream din = new DataInputStream(in);
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        while (!closed && !session.closed) {
            int b0 = din.read();
            if (b0 < 0) break;
            int b1 = din.readUnsignedByte();
            boolean fin = (b0 & 0x80) != 0;
            boolean masked = (b1 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            long plen = b1 & 0x7F;
            if (plen == 126) plen = din.readUnsignedShort();
            else if (plen == 127) plen = din.readLong();
            if (plen < 0 || plen > MAX_BODY_SIZE) break;
            byte[] mask = new byte[4];
            if (masked) din.readFully(mask);
            byte[] payload = new byte[(int) plen];
            din.readFully(payload);
            if (masked) {
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            }
            if (opcode == 8) break;                       // close
            if (opcode == 9) { session.sendFrame(0x8A, payload); continue; } // ping→pong
            if (opcode == 10) continue;                   // pong: nada
            // Mensajes que llegan fragmentados se juntan.
            if (msg.size() + (long) payload.length > MAX_BODY_SIZE) break;
            msg.write(payload);
            if (!fin) continue;
            byte[] full = msg.toByteArray();
            msg.reset();
            if (full.length == 0) continue;
            if (fromHost) handleHostFrame(full);
            else handleClientFrame(session, full);
        }
    }

    /** Frame del host → binario opaco {@code [tipo][clientId(4)][...]} al cliente correspondiente. */
    private void handleHostFrame(byte[] frame) {
        int type = frame[0] & 0xff;
        if (type == 7) { // estado del host: se cachea
            state = Arrays.copyOfRange(frame, 1, frame.length);
            return;
        }
        if ((type == 0 || type == 1 || type == 4) && frame.length >= 5) {
            long cid = ((frame[1] & 0xffL) << 24) | ((frame[2] & 0xffL) << 16)
                    | ((frame[3] & 0xffL) << 8) | (frame[4] & 0xffL);
            Session cs = clients.get(cid);
            if (cs == null) return;
            if (type != 0) {
                byte[] out = new byte[frame.length - 4];
                out[0] = (byte) type;
                System.arraycopy(frame, 5, out, 1, frame.length - 5);
                cs.sendBinary(out);
            } else if (frame.length >= 7) {
                int code = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
                cs.closeWith(code);
            }
        }
    }

    /** Frame de un cliente → reescribe para el host. */
    private void handleClientFrame(Session client, byte[] frame) {
        Session host = hostSession;
        if (host == null) return;
        int type = frame[0] & 0xff;
        if (type != 1 && type != 4) return;
        byte[] pathBytes = type == 1 ? client.path.getBytes(StandardCharsets.UTF_8) : null;
        int pathPart = pathBytes == null ? 0 : 1 + pathBytes.length;
        byte[] out = new byte[1 + 4 + pathPart + (frame.length - 1)];
        out[0] = (byte) type;
        long cid = client.clientId;
        out[1] = (byte) (cid >>> 24);
        out[2] = (byte) (cid >>> 16);
        out[3] = (byte) (cid >>> 8);
        out[4] = (byte) cid;
        int pos = 5;
        if (pathBytes != null) {
            out[pos++] = (byte) pathBytes.length;
            System.arraycopy(pathBytes, 0, out, pos, pathBytes.length);
            pos += pathBytes.length;
        }
        System.arraycopy(frame, 1, out, pos, frame.length - 1);
        host.sendBinary(out);
    }

    // Respuesta HTTP corta (estatus + tipo + cuerpo).
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
        }
        static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8",
                    json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeResponse(Socket sock, Response r) throws IOException {
        String reason = r.status == 200 ? "OK" : r.status == 204 ? "No Content"
                : r.status == 404 ? "Not Found" : r.status == 413 ? "Payload Too Large" : "Error";
        String head = "HTTP/1.1 " + r.status + " " + reason + "\r\n"
                + "Content-Type: " + r.contentType + "\r\n"
                + "Content-Length: " + r.body.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: Content-Type, Authorization\r\n"
                + "Access-Control-Allow-Methods: GET,POST,PUT,DELETE,OPTIONS\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = sock.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
        sock.close();
    }

    /** Una conexión WebSocket: su socket, su salida, la IP remota y su número de cliente. */
    private static final class Session {
        final Socket socket;
        final OutputStream out;
        final String path;
        long clientId;
        volatile boolean closed;

        Session(Socket socket, OutputStream out, String path) {
            this.socket = socket; this.out = out; this.path = path;
        }

        void closeWith(int code) {
            if (closed) return;
            sendFrame(0x88, new byte[]{(byte) (code >>> 8), (byte) code}); // close + código
            closed = true;
            try { socket.shutdownOutput(); } catch (IOException ignored) { }
            try { socket.close(); } catch (IOException ignored) { }
        }

        void sendBinary(byte[] payload) { sendFrame(0x82, payload); }

        /** Frame servidor→cliente del RFC 6455: FIN+opcode, longitud (sin máscara). Sincronizado
         *  porque varios hilos pueden escribir en la misma conexión. */
        synchronized void sendFrame(int b0, byte[] payload) {
            if (closed) return;
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
                frame.write(b0);
                if (payload.length < 126) frame.write(payload.length);
                else if (payload.length < 65536) {
                    frame.write(126);
                    frame.write(payload.length >>> 8);
                    frame.write(payload.length);
                } else {
                    frame.write(127);
                    for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >>> (8 * i)));
                }
                frame.write(payload);
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException e) {
                closed = true;
                try { socket.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Resolutor de las peticiones HTTP que la sala no contesta; {@code null} = 404. */
    interface RequestHandler {
        Response handle(String method, String target, Map<String, String> headers, byte[] body, String remoteIp);
    }
}
