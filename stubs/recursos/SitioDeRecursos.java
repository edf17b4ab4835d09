// A plain local stand-in for the game's original web site, the one the resource downloader
// (com.fenmenia.motor.ResourceDownloader) reads its art and sounds from; it is not that site and
// serves none of its files. Everything it serves is placeholder art and short tones made here in
// code: striped flags, two-tone textures, a typing bubble, beeps and a noise loop.
//
// Paths, the ones the downloader asks for and nothing else:
//   GET /play                      a page whose iframe points at juego/game.html
//   GET /juego/game.css            one .f-<country>{background-position:-Xpx -Ypx} rule per flag
//   GET /juego/images/flags.png    the flag sheet, 16 x 11 per flag
//   GET /juego/res.dat             a ZIP: images/{grass,concrete,concrete2,typing}.png and
//                                  sounds/{chat,highlight,kick,goal,join,leave}.wav, crowd.ogg
// The downloader takes a sound by its content (RIFF or OggS), whatever its name, and there is no
// Vorbis encoder in the JDK, so crowd.ogg holds a WAV here.
//
// Run: java stubs/recursos/SitioDeRecursos.java --port 8090 [--sin PATH]...
// then point the game at it with MOTOR_RECURSOS=http://127.0.0.1:8090/ (or -Dmotor.recursos=...).
// --sin leaves a path out (answered 404, e.g. juego/images/flags.png) or a ZIP entry out of
// res.dat (e.g. images/grass.png), to see what the downloader says when something is missing.
package stubs.recursos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SitioDeRecursos {

    /** The countries on the flag sheet, ten to a row. */
    public static final String[] PAISES = {
            "ar", "br", "uy", "py", "cl", "bo", "pe", "co", "ve", "ec",
            "mx", "us", "ca", "cu", "cr", "pa", "gt", "hn", "sv", "ni",
            "es", "pt", "fr", "it", "de", "gb", "ie", "nl", "be", "ch",
            "at", "pl", "cz", "hu", "ro", "bg", "gr", "tr", "ua", "se",
            "no", "fi", "dk", "is", "jp", "kr", "cn", "in", "au", "nz",
            "za", "ng", "eg", "ma", "dz", "tn", "sn", "gh", "cm", "ke"};

    static final int FLAG_W = 16, FLAG_H = 11;
    /** Where the downloader looks for a country it doesn't know: a grey flag is drawn there. */
    static final int UNKNOWN_X = 80, UNKNOWN_Y = 198;
    static final int RATE = 22050;

    private SitioDeRecursos() {
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        List<String> sin = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--sin")) sin.add(args[i + 1]);
        }
        HttpServer server = start(port, sin.toArray(new String[0]));
        System.out.println("recursos (sustituto local): http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts it on 127.0.0.1 (port 0: a free one), leaving out the given paths or ZIP entries. */
    public static HttpServer start(int port, String... sin) throws IOException {
        List<String> omit = Arrays.asList(sin);
        Map<String, byte[]> files = new HashMap<>();
        files.put("play", ("<!DOCTYPE html><html><head><title>sustituto</title></head><body>"
                + "<iframe src=\"juego/game.html\" width=\"100%\"></iframe></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        files.put("juego/game.css", stylesheet().getBytes(StandardCharsets.UTF_8));
        files.put("juego/images/flags.png", flagSheet());
        files.put("juego/res.dat", resDat(omit));
        files.keySet().removeAll(omit);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, files));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = path.endsWith(".css") ? "text/css" : path.endsWith(".png") ? "image/png"
                    : path.equals("play") ? "text/html; charset=utf-8" : "application/octet-stream";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- flags

    static String stylesheet() {
        StringBuilder css = new StringBuilder(".flagico{width:16px;height:11px}\n");
        for (int i = 0; i < PAISES.length; i++) {
            css.append(".f-").append(PAISES[i]).append("{background-position:-")
                    .append(i % 10 * FLAG_W).append("px -").append(i / 10 * FLAG_H).append("px}\n");
        }
        return css.toString();
    }

    static byte[] flagSheet() throws IOException {
        int w = 10 * FLAG_W, h = UNKNOWN_Y + FLAG_H;
        int[] px = new int[w * h];
        for (int i = 0; i < PAISES.length; i++) {
            // Three stripes whose colours come from the code: horizontal for even hashes, vertical
            // for odd ones.
            int hash = PAISES[i].hashCode() * 0x9E3779B1;
            int[] colors = {color(hash), color(hash >>> 8), color(hash >>> 16)};
            boolean vertical = (hash & 1) != 0;
            int x0 = i % 10 * FLAG_W, y0 = i / 10 * FLAG_H;
            for (int y = 0; y < FLAG_H; y++) {
                for (int x = 0; x < FLAG_W; x++) {
                    int stripe = vertical ? x * 3 / FLAG_W : y * 3 / FLAG_H;
                    px[(y0 + y) * w + x0 + x] = colors[stripe];
                }
            }
        }
        for (int y = 0; y < FLAG_H; y++) {
            for (int x = 0; x < FLAG_W; x++) {
                px[(UNKNOWN_Y + y) * w + UNKNOWN_X + x] = 0xFF909090;
            }
        }
        return png(w, h, px);
    }

    private static int color(int bits) {
        // Opaque, each channel one of four plain levels.
        int r = (bits & 3) * 85, g = (bits >> 2 & 3) * 85, b = (bits >> 4 & 3) * 85;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ---------------------------------------------------------------- res.dat

    static byte[] resDat(List<String> omit) throws IOException {
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put("images/grass.png", texture(0xFF3F7A35, 0xFF468A3B, 8));
        entries.put("images/concrete.png", texture(0xFF8A8A8A, 0xFF939393, 4));
        entries.put("images/concrete2.png", texture(0xFF5E5E5E, 0xFF666666, 4));
        entries.put("images/typing.png", typingBubble());
        entries.put("sounds/chat.wav", wav(tones(0.12, 880, 880, 0.5)));
        entries.put("sounds/highlight.wav", wav(tones(0.25, 660, 990, 0.5)));
        entries.put("sounds/kick.wav", wav(tones(0.07, 160, 60, 0.9)));
        entries.put("sounds/goal.wav", wav(tones(0.8, 440, 880, 0.6)));
        entries.put("sounds/join.wav", wav(tones(0.15, 500, 800, 0.5)));
        entries.put("sounds/leave.wav", wav(tones(0.15, 800, 500, 0.5)));
        entries.put("sounds/crowd.ogg", wav(noise(2.0, 0.25)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                if (omit.contains(e.getKey())) continue;
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A 64 x 64 texture of two shades in bands {@code band} pixels wide. */
    static byte[] texture(int a, int b, int band) throws IOException {
        int[] px = new int[64 * 64];
        for (int i = 0; i < px.length; i++) {
            px[i] = (i % 64 / band + i / 64 / band) % 2 == 0 ? a : b;
        }
        return png(64, 64, px);
    }

    /** A white 26 x 14 bubble with three dark dots. */
    static byte[] typingBubble() throws IOException {
        int w = 26, h = 14;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean corner = (x < 2 || x >= w - 2) && (y < 2 || y >= h - 2);
                px[y * w + x] = corner ? 0 : 0xFFFFFFFF;
            }
        }
        for (int d = -1; d <= 1; d++) {
            for (int y = 5; y < 9; y++) {
                for (int x = 11 + 7 * d; x < 15 + 7 * d; x++) {
                    px[y * w + x] = 0xFF1A2125;
                }
            }
        }
        return png(w, h, px);
    }

    /** A sine sweep from {@code f0} to {@code f1} Hz with a short fade in and a decay. */
    static double[] tones(double seconds, double f0, double f1, double level) {
        int n = (int) (seconds * RATE);
        double[] s = new double[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / n;
            phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / RATE;
            double envelope = Math.min(1, i / 64.0) * (1 - t);
            s[i] = level * envelope * Math.sin(phase);
        }
        return s;
    }

    /** Softened white noise that loops: a murmur. */
    static double[] noise(double seconds, double level) {
        java.util.Random random = new java.util.Random(7);
        double[] s = new double[(int) (seconds * RATE)];
        double low = 0;
        for (int i = 0; i < s.length; i++) {
            low += (random.nextDouble() * 2 - 1 - low) * 0.08;
            s[i] = level * low * 4;
        }
        return s;
    }

    // ---------------------------------------------------------------- file formats

    /** 16-bit mono PCM WAV at {@link #RATE}. */
    static byte[] wav(double[] samples) {
        int data = samples.length * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        for (double v : samples) {
            b.putShort((short) Math.round(Math.max(-1, Math.min(1, v)) * 32767));
        }
        return b.array();
    }

    /** An RGBA PNG of ARGB pixels. */
    static byte[] png(int w, int h, int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0); // no filter
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    z.write(p >> 16 & 0xFF);
                    z.write(p >> 8 & 0xFF);
                    z.write(p & 0xFF);
                    z.write(p >>> 24);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h)
                .put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
