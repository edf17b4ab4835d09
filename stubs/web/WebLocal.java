// A plain local stand-in for the project's web (the site MOTOR_WEB points at), not that web. It
// listens on 127.0.0.1 only and keeps everything in memory: accounts (given with --cuenta or a
// --cuentas file), their sessions, the room list (the rooms open on the room server given with
// --salas, from what their hosts sent it), the shop's items, coins and what each account
// wears, friends, requests and groups, news, emojis and each account's ring, owned pitches and
// stadiums, scoreboard styles, goal sounds, and one published update. It answers the paths the
// game's web client calls, and what the client posts changes that data. The images and sounds it
// serves are made here: plain shapes and a tone. Each request is logged to stdout: time, method, path.
//
//   java stubs/web/WebLocal.java --port 8091 --cuenta ana:clave1 --cuenta beto:clave2
//   MOTOR_WEB=http://127.0.0.1:8091   (or -Dmotor.web=...)
//
// Options: --port N (0 = any free port), --cuenta nick:clave[:monedas[:item,item]] (repeatable; the
// items are what the account owns besides a new account's, e.g. barro,olimpia), --cuentas FILE (one
// such line each), --version V (the published update, 0.69 by default), --sha256 HEX (the digest
// published for it; the package's own by default), --salas URL (the room server, the program's
// `salas PORT` mode: http://127.0.0.1:PORT; without it no rooms).
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public final class WebLocal {

    // The shop's items: id, category, name, price, and a detail (a scoreboard's style, a goal
    // sound's tone in Hz).
    private static final String[][] ITEMS = {
            {"camiseta-franjas", "camiseta", "Camiseta a franjas", "40", ""},
            {"camiseta-lisa", "camiseta", "Camiseta lisa", "20", ""},
            {"festejo-baile", "festejo", "El bailecito", "30", ""},
            {"botines-rojos", "botines", "Botines rojos", "25", ""},
            {"arco-red-azul", "arco", "Red azul", "15", ""},
            {"sonido-bocina", "sonido", "Bocina", "10", "440"},
            {"sonido-silbato", "sonido", "Silbato", "10", "880"},
            {"pelota-clasica", "pelota", "Pelota clásica", "20", ""},
            {"marcador-guarani", "marcador", "Marcador guaraní", "50", "guarani"},
            {"marcador-torneo", "marcador", "Marcador de torneo", "80", "torneo"},
            // A stadium (and its fans) is a club of StadiumRenderer.teams (all but the free nanduti); a
            // pitch is a paid one of src/main/resources/estadios/canchas.json, at its price there.
            {"olimpia", "estadio", "M. Ferreira", "120", ""},
            {"madrid", "estadio", "Bernabéu", "150", ""},
            {"hg", "estadio", "Arena HG", "100", ""},
            {"boca", "estadio", "Bombonera", "150", ""},
            {"cerro", "estadio", "Nueva Olla", "120", ""},
            {"river", "estadio", "Monumental", "150", ""},
            {"barcelona", "estadio", "Camp Nou", "150", ""},
            {"barro", "cancha", "Cancha de barro", "60", ""}};
    private static final String[] CATEGORIES = {"camiseta", "festejo", "botines", "arco", "sonido", "pelota", "marcador", "estadio", "cancha"};
    // What a new account owns: no stadium or pitch, only those its --cuenta line names.
    private static final String[] STARTER = {"camiseta-franjas", "festejo-baile", "sonido-bocina", "sonido-silbato",
            "marcador-guarani"};
    private static final String[][] EMOJIS = {
            {"sonrisa", "Sonrisa"}, {"risa", "Risa"}, {"enojo", "Enojo"}, {"llanto", "Llanto"},
            {"fuego", "Fuego"}, {"corazon", "Corazón"}, {"sorpresa", "Sorpresa"}, {"guino", "Guiño"}};
    private static final int GROUP_SIZE = 4;
    private static final int PHOTO_PRICE = 50;
    private static final long SESSION_MS = 72 * 3_600_000L;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final String roomServer;
    private final List<Map<String, Object>> news = new ArrayList<>();
    private int nextInvitation = 1;
    private final String updateVersion;
    private final byte[] updateFile;
    private final String updateDigest;

    private static final class Account {
        String nick, password;
        double coins;
        final Set<String> items = new LinkedHashSet<>();
        final Map<String, String> worn = new HashMap<>();
        String soundMode;
        final Map<String, Object> shares = new LinkedHashMap<>();
        byte[] photo;
        String photoType;
        int photoVersion;
        String flag, discord, twitch, where;
        long seenAt;
        final Set<String> friends = new LinkedHashSet<>();
        // Requests received, by lower-case name.
        final Set<String> requests = new LinkedHashSet<>();
        final List<String> ring = new ArrayList<>();
        Group group;
    }

    private static final class Group {
        String leader;
        final List<String> members = new ArrayList<>();
    }

    private static final class Invitation {
        String id, from, to;
    }

    private WebLocal(int port, List<String> accountLines, String updateVersion, String updateDigest, String roomServer) throws IOException {
        for (String line : accountLines) {
            String[] parts = line.trim().split(":");
            if (parts.length < 2) continue;
            Account a = new Account();
            a.nick = parts[0];
            a.password = parts[1];
            a.coins = parts.length > 2 ? Double.parseDouble(parts[2]) : 300;
            for (String id : STARTER) a.items.add(id);
            if (parts.length > 3) a.items.addAll(List.of(parts[3].split(",")));
            for (int i = 0; i < 5; i++) a.ring.add(EMOJIS[i][0]);
            accounts.put(a.nick.toLowerCase(Locale.ROOT), a);
        }
        this.updateVersion = updateVersion;
        this.roomServer = roomServer;
        this.updateFile = makePackage(updateVersion);
        this.updateDigest = updateDigest;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        news.add(obj("id", 2, "titulo", "Canchas nuevas", "texto", "Llegó la **cancha de barro** a la tienda.",
                "fecha", System.currentTimeMillis() - 86_400_000L, "imagen", "/img/novedad/2.png"));
        news.add(obj("id", 1, "titulo", "Bienvenidos", "texto", "Empezó la temporada.",
                "fecha", System.currentTimeMillis() - 7 * 86_400_000L, "imagen", "/img/novedad/1.png"));
        server.start();
    }

    /** Starts it in this process (tests): same options as main; --port 0 or none takes a free port. */
    public static WebLocal start(String... options) throws IOException {
        int port = 0;
        String version = "0.69", digest = null, roomServer = null;
        List<String> lines = new ArrayList<>();
        for (int i = 0; i + 1 < options.length; i += 2) {
            switch (options[i]) {
                case "--port": port = Integer.parseInt(options[i + 1]); break;
                case "--cuenta": lines.add(options[i + 1]); break;
                case "--cuentas": lines.addAll(Files.readAllLines(Paths.get(options[i + 1]))); break;
                case "--version": version = options[i + 1]; break;
                case "--sha256": digest = options[i + 1]; break;
                case "--salas": roomServer = options[i + 1].replaceAll("/+$", ""); break;
                default: throw new IllegalArgumentException("opción desconocida: " + options[i]);
            }
        }
        return new WebLocal(port, lines, version, digest, roomServer);
    }

    public static void main(String[] args) throws IOException {
        WebLocal web = start(args);
        System.out.println("Sustituto local de la web en " + web.base() + " (" + web.accounts.size() + " cuentas)");
    }

    /** Its address, for MOTOR_WEB. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- HTTP

    private static final class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            System.out.println(java.time.LocalTime.now() + " " + method + " " + path);
            synchronized (this) {
                answer = route(method, path, query, body, type, auth);
            }
        } catch (Exception e) {
            answer = error(500, "Falló el sustituto: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        exchange.getResponseBody().write(answer.body);
        exchange.close();
    }

    private Answer route(String method, String path, Map<String, String> query, byte[] raw, String type, String auth) throws Exception {
        boolean get = method.equals("GET");
        // Paths that need no session.
        if (get && path.equals("/api/salas")) return json(obj("ahora", System.currentTimeMillis(), "salas", roomList()));
        if (method.equals("POST") && path.equals("/api/sesion")) return login(map(raw));
        if (get && path.equals("/api/nombres")) return json(obj("ocupado", accounts.containsKey(lower(query.get("nombre")))));
        if (get && path.equals("/api/novedades")) return json(obj("novedades", news));
        if (get && path.equals("/api/estadios")) return json(obj("estadios", catalog("estadio")));
        if (get && path.equals("/api/emojis/todos")) return json(obj("emojis", emojiList()));
        if (get && path.equals("/descargas/motor.json")) return json(obj("apk", obj("version", updateVersion, "nombre", updateName(), "sha256", updateDigest != null ? updateDigest : sha256(updateFile))));
        if (get && path.equals("/descargas/" + updateName())) return file("application/vnd.android.package-archive", updateFile);
        if (get && path.startsWith("/img/emoji/")) return file("image/png", emojiImage(number(path)));
        if (get && path.startsWith("/img/novedad/")) return file("image/png", newsImage(number(path)));
        if (get && path.startsWith("/sonidos/")) return sound(path.substring(9).replace(".wav", ""));
        if (get && path.startsWith("/fotos/")) return photo(lower(path.substring(7)));
        if (get && path.equals("/vincular")) return link(query.get("c"));

        Account me = session(auth);
        if (me == null) return error(401, "Entrá con tu cuenta.");
        me.seenAt = System.currentTimeMillis();
        Map<String, Object> in = get ? new HashMap<>() : type != null && type.startsWith("image/") ? null : map(raw);
        switch (method + " " + path) {
            case "DELETE /api/sesion": sessions.remove(auth.substring(7)); return json(obj());
            case "GET /api/cuenta": return json(profile(me));
            case "POST /api/cuenta/foto": return savePhoto(me, raw, type);
            case "POST /api/cuenta/bandera": return saveFlag(me, in.get("bandera"));
            case "POST /api/cuenta/sonidos": return saveSounds(me, in);
            case "POST /api/cuenta/vincular": return startLink(me, (String) in.get("servicio"));
            case "GET /api/tienda/mia": return json(shop(me));
            case "POST /api/tienda/poner": return wear(me, (String) in.get("categoria"), (String) in.get("item"));
            case "GET /api/marcadores/puesto": return json(obj("marcador", scoreboard(me)));
            case "GET /api/canchas/mias": return json(obj("canchas", owned(me, "cancha"), "puesta", me.worn.get("cancha")));
            case "GET /api/estadios/mios": return json(obj("estadios", owned(me, "estadio"), "puesto", me.worn.get("estadio")));
            case "GET /api/emojis/mias": return json(obj("rueda", me.ring));
            case "GET /api/amigos": return json(friends(me));
            case "GET /api/cuentas/buscar": return json(obj("cuentas", search(me, lower(query.get("q")))));
            case "POST /api/amigos/presencia": me.where = (String) in.get("donde"); return json(obj());
            case "POST /api/amigos/pedir": return askFriend(me, other(in));
            case "POST /api/amigos/responder": return answerFriend(me, lower((String) in.get("nombre")), Boolean.TRUE.equals(in.get("acepta")));
            case "POST /api/amigos/quitar": return unfriend(me, other(in));
            case "POST /api/grupo/invitar": return invite(me, other(in));
            case "POST /api/grupo/responder": return answerInvitation(me, (String) in.get("id"), Boolean.TRUE.equals(in.get("acepta")));
            case "POST /api/grupo/salir": leave(me); return json(obj());
            case "POST /api/grupo/sacar": return kick(me, other(in));
            default: return error(404, "No existe " + method + " " + path);
        }
    }

    // ---- sessions

    private Answer login(Map<String, Object> in) {
        Account a = accounts.get(lower((String) in.get("nick")));
        if (a == null || !a.password.equals(in.get("clave"))) return error(401, "El nombre o la contraseña no son correctos.");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        long until = System.currentTimeMillis() + SESSION_MS;
        sessions.put(token, new Object[]{a, until});
        return json(obj("token", token, "nick", a.nick, "vence", until));
    }

    private Account session(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Object[] s = sessions.get(auth.substring(7));
        return s == null || (long) s[1] < System.currentTimeMillis() ? null : (Account) s[0];
    }

    // ---- the account

    private Map<String, Object> profile(Account a) {
        return obj("nick", a.nick, "puntaje", 1000, "partidos", 0, "ganados", 0, "perdidos", 0, "goles", 0,
                "division", "Ascenso", "monedas", a.coins,
                "foto", a.photo == null ? null : "/fotos/" + URLEncoder.encode(a.nick, StandardCharsets.UTF_8).replace("+", "%20") + "?v=" + a.photoVersion,
                "fotoGratis", false, "precioFoto", PHOTO_PRICE, "discord", a.discord, "twitch", a.twitch, "twitchDisponible", true,
                "paisDetectado", "py", "bandera", a.flag != null ? a.flag : "py", "banderaElegida", a.flag,
                "banderaPor", a.flag != null ? "elegida" : "detectada", "sonidos", slot(a, "sonido"));
    }

    private Answer savePhoto(Account a, byte[] image, String type) {
        boolean png = image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        boolean jpeg = image.length > 3 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        boolean webp = image.length > 12 && new String(image, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(image, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP");
        if (!png && !jpeg && !webp) return error(400, "Eso no es una imagen PNG, JPEG o WebP.");
        if (image.length > 3_200_000) return error(400, "La imagen pesa más de 3 MB.");
        if (a.coins < PHOTO_PRICE) return error(402, "No te alcanzan las monedas para cambiar la foto.");
        a.coins -= PHOTO_PRICE;
        a.photo = image;
        a.photoType = type;
        a.photoVersion++;
        return json(obj("foto", profile(a).get("foto")));
    }

    private Answer photo(String name) {
        Account a = accounts.get(name);
        return a == null || a.photo == null ? error(404, "Sin foto.") : file(a.photoType, a.photo);
    }

    private Answer saveFlag(Account a, Object code) {
        if (code != null && !(code instanceof String && ((String) code).matches("[a-z]{2}"))) return error(400, "Esa bandera no existe.");
        a.flag = (String) code;
        return json(obj());
    }

    private Answer saveSounds(Account a, Map<String, Object> in) {
        Object mode = in.get("modo");
        if (mode != null && !"auto".equals(mode) && !"manual".equals(mode)) return error(400, "Ese modo no existe.");
        a.soundMode = (String) mode;
        a.shares.clear();
        Map<?, ?> shares = in.get("pesos") instanceof Map ? (Map<?, ?>) in.get("pesos") : Map.of();
        for (Map.Entry<?, ?> e : shares.entrySet()) {
            if (a.items.contains(e.getKey())) a.shares.put((String) e.getKey(), ((Number) e.getValue()).intValue());
        }
        return json(obj("sonidos", slot(a, "sonido")));
    }

    private Answer startLink(Account a, String service) {
        if (!"discord".equals(service) && !"twitch".equals(service)) return error(400, "No se puede vincular eso.");
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String code = hex(bytes);
        links.put(code, new String[]{lower(a.nick), service});
        return json(obj("url", "/vincular?c=" + code));
    }

    // What the browser opens: it completes the link.
    private Answer link(String code) {
        String[] l = code == null ? null : links.remove(code);
        if (l == null) return error(404, "Ese enlace ya no vale.");
        Account a = accounts.get(l[0]);
        if (l[1].equals("discord")) a.discord = a.nick;
        else a.twitch = a.nick;
        Answer answer = new Answer();
        answer.type = "text/plain; charset=utf-8";
        answer.body = "Listo: tu cuenta quedó vinculada. Ya podés volver al juego.".getBytes(StandardCharsets.UTF_8);
        return answer;
    }

    // ---- shop

    private Map<String, Object> shop(Account a) {
        Map<String, Object> slots = new LinkedHashMap<>();
        for (String category : CATEGORIES) slots.put(category, slot(a, category));
        return obj("monedas", a.coins, "ranuras", slots);
    }

    private Map<String, Object> slot(Account a, String category) {
        List<Object> items = new ArrayList<>();
        for (String[] item : ITEMS) {
            if (item[1].equals(category) && a.items.contains(item[0])) {
                items.add(obj("id", item[0], "nombre", item[2], "equipable", true, "cantidad", 1,
                        "audio", category.equals("sonido") ? "/sonidos/" + item[0] + ".wav" : null));
            }
        }
        boolean sounds = category.equals("sonido");
        return obj("items", items, "puesto", a.worn.get(category), "modo", sounds ? a.soundMode : null,
                "pesos", sounds ? a.shares : obj());
    }

    private Answer wear(Account a, String category, String id) {
        if (!List.of(CATEGORIES).contains(category)) return error(400, "Esa categoría no existe.");
        if (id == null) {
            a.worn.remove(category);
            return json(obj());
        }
        String[] item = item(id);
        if (item == null || !item[1].equals(category) || !a.items.contains(id)) return error(404, "No tenés eso.");
        a.worn.put(category, id);
        if (category.equals("sonido")) a.soundMode = null;
        return json(obj());
    }

    private List<Object> owned(Account a, String category) {
        List<Object> list = new ArrayList<>();
        for (String[] item : ITEMS) {
            if (item[1].equals(category) && a.items.contains(item[0])) list.add(obj("clave", item[0], "nombre", item[2]));
        }
        return list;
    }

    private List<Object> catalog(String category) {
        List<Object> list = new ArrayList<>();
        for (String[] item : ITEMS) {
            if (item[1].equals(category)) list.add(obj("clave", item[0], "nombre", item[2], "precio", Double.parseDouble(item[3])));
        }
        return list;
    }

    private Map<String, Object> scoreboard(Account a) {
        String[] item = item(a.worn.get("marcador"));
        return item == null ? null : obj("clave", item[0], "nombre", item[2], "estilo", item[4]);
    }

    private static String[] item(String id) {
        for (String[] item : ITEMS) {
            if (item[0].equals(id)) return item;
        }
        return null;
    }

    // ---- friends and groups

    private Account other(Map<String, Object> in) {
        return accounts.get(lower((String) in.get("nombre")));
    }

    private boolean online(Account a) {
        return System.currentTimeMillis() - a.seenAt < 60_000L;
    }

    private Map<String, Object> friends(Account me) {
        List<Object> friends = new ArrayList<>();
        for (String name : me.friends) {
            Account f = accounts.get(name);
            friends.add(obj("nombre", f.nick, "conectado", online(f), "actividad", f.where,
                    "enGrupo", me.group != null && me.group == f.group));
        }
        List<Object> received = new ArrayList<>();
        for (String name : me.requests) received.add(obj("nombre", accounts.get(name).nick));
        List<Object> sent = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.requests.contains(lower(me.nick))) sent.add(a.nick);
        }
        Map<String, Object> group = null;
        if (me.group != null) {
            List<Object> members = new ArrayList<>();
            for (String name : me.group.members) members.add(obj("nombre", accounts.get(name).nick, "conectado", online(accounts.get(name))));
            group = obj("lider", accounts.get(me.group.leader).nick, "miembros", members);
        }
        List<Object> invited = new ArrayList<>();
        for (Invitation i : invitations) {
            if (i.to.equals(lower(me.nick))) invited.add(obj("id", i.id, "de", accounts.get(i.from).nick));
        }
        return obj("amigos", friends, "pedidos", received, "enviados", sent, "grupo", group, "cupoGrupo", GROUP_SIZE,
                "invitaciones", invited);
    }

    private List<Object> search(Account me, String text) {
        Set<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Account a : accounts.values()) {
            if (a != me && text != null && lower(a.nick).contains(text)) found.add(a.nick);
        }
        return new ArrayList<Object>(found).subList(0, Math.min(20, found.size()));
    }

    private Answer askFriend(Account me, Account to) {
        if (to == null) return error(404, "No hay ninguna cuenta con ese nombre.");
        if (to == me) return error(400, "No podés agregarte a vos.");
        if (me.friends.contains(lower(to.nick))) return error(409, "Ya son amigos.");
        // Asking someone who already asked you makes you friends.
        if (me.requests.remove(lower(to.nick))) return befriend(me, to);
        to.requests.add(lower(me.nick));
        return json(obj());
    }

    private Answer answerFriend(Account me, String from, boolean accept) {
        if (!me.requests.remove(from)) return error(404, "Ese pedido ya no está.");
        return accept ? befriend(me, accounts.get(from)) : json(obj());
    }

    private Answer befriend(Account a, Account b) {
        a.friends.add(lower(b.nick));
        b.friends.add(lower(a.nick));
        return json(obj());
    }

    // Removes a friend, or takes back a request sent.
    private Answer unfriend(Account me, Account other) {
        if (other == null) return error(404, "No hay ninguna cuenta con ese nombre.");
        boolean removed = me.friends.remove(lower(other.nick)) | other.friends.remove(lower(me.nick))
                | other.requests.remove(lower(me.nick));
        return removed ? json(obj()) : error(404, "No estaba en tu lista.");
    }

    private Answer invite(Account me, Account to) {
        if (to == null || !me.friends.contains(lower(to.nick))) return error(404, "Solo se invita a un amigo.");
        if (me.group == null) {
            me.group = new Group();
            me.group.leader = lower(me.nick);
            me.group.members.add(lower(me.nick));
        }
        if (me.group.members.contains(lower(to.nick))) return error(409, "Ya está en tu grupo.");
        if (me.group.members.size() >= GROUP_SIZE) return error(409, "El grupo está lleno.");
        Invitation i = new Invitation();
        i.id = "inv-" + nextInvitation++;
        i.from = lower(me.nick);
        i.to = lower(to.nick);
        invitations.add(i);
        return json(obj());
    }

    private Answer answerInvitation(Account me, String id, boolean accept) {
        Invitation found = null;
        for (Invitation i : invitations) {
            if (i.id.equals(id) && i.to.equals(lower(me.nick))) found = i;
        }
        if (found == null) return error(404, "Esa invitación ya no está.");
        invitations.remove(found);
        if (!accept) return json(obj());
        Group group = accounts.get(found.from).group;
        if (group == null) return error(409, "Ese grupo ya no existe.");
        if (group.members.size() >= GROUP_SIZE) return error(409, "El grupo está lleno.");
        if (me.group != null) leave(me);
        group.members.add(lower(me.nick));
        me.group = group;
        return json(obj());
    }

    private Answer kick(Account me, Account who) {
        if (me.group == null || !me.group.leader.equals(lower(me.nick))) return error(403, "Solo el líder saca gente.");
        if (who == null || who.group != me.group || who == me) return error(404, "No está en tu grupo.");
        leave(who);
        return json(obj());
    }

    // A group left with one member is over.
    private void leave(Account a) {
        Group g = a.group;
        if (g == null) return;
        g.members.remove(lower(a.nick));
        a.group = null;
        if (g.leader.equals(lower(a.nick)) && !g.members.isEmpty()) g.leader = g.members.get(0);
        if (g.members.size() < 2) {
            for (String name : g.members) accounts.get(name).group = null;
            g.members.clear();
        }
    }

    // ---- rooms, emojis, news

    // The rooms open on the room server, each from the last listing its host sent it: version (u16),
    // name and flag (u8 length each), latitude and longitude (f32), password (u8), places and people
    // (u8), little-endian. Its link takes the program to the room server with the room's code.
    private List<Object> roomList() throws Exception {
        List<Object> list = new ArrayList<>();
        if (roomServer == null) return list;
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(roomServer + "/salas"))
                .timeout(Duration.ofSeconds(3)).build(), HttpResponse.BodyHandlers.ofByteArray());
        for (Object o : (List<?>) map(answer.body()).get("salas")) {
            Map<?, ?> r = (Map<?, ?>) o;
            String code = (String) r.get("codigo");
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode((String) r.get("estado"))).order(ByteOrder.LITTLE_ENDIAN);
            b.getShort();
            String name = text(b), flag = text(b);
            b.getFloat();
            b.getFloat();
            boolean locked = b.get() != 0;
            int places = b.get() & 0xff, people = b.get() & 0xff;
            list.add(obj("clave", code, "nombre", name, "pais", flag, "externa", false, "abierta", true, "jugando", false,
                    "rojo", 0, "azul", 0, "cupo", places, "jugadores", List.of(), "gente", people,
                    "link", base() + "/sala?c=" + code + (locked ? "&p=1" : "")));
        }
        return list;
    }

    private static String text(ByteBuffer b) {
        byte[] bytes = new byte[b.get() & 0xff];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private List<Object> emojiList() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < EMOJIS.length; i++) {
            list.add(obj("numero", i + 1, "clave", EMOJIS[i][0], "nombre", EMOJIS[i][1], "imagen", "/img/emoji/" + (i + 1) + ".png"));
        }
        return list;
    }

    private static int number(String path) {
        return Integer.parseInt(path.replaceAll("\\D", ""));
    }

    // A face: a colored disc, two eyes and a mouth.
    private static byte[] emojiImage(int n) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(n / 8f, 0.7f, 0.95f));
        g.fillOval(4, 4, 88, 88);
        g.setColor(Color.BLACK);
        g.fillOval(30, 32, 10, 14);
        g.fillOval(56, 32, 10, 14);
        g.setStroke(new BasicStroke(5));
        g.drawArc(28, 44 + (n % 2) * 10, 40, 24, n % 2 == 0 ? 200 : 20, 140);
        g.dispose();
        return png(image);
    }

    // A banner: a gradient with a few circles.
    private static byte[] newsImage(int id) throws IOException {
        BufferedImage image = new BufferedImage(600, 315, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(id / 5f, 0.6f, 0.5f), 600, 315, Color.getHSBColor(id / 5f + 0.2f, 0.6f, 0.9f)));
        g.fillRect(0, 0, 600, 315);
        g.setColor(new Color(255, 255, 255, 90));
        for (int i = 0; i < 5; i++) g.fillOval(60 + i * 110, 100 + (i % 2) * 60, 70, 70);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // A goal sound: its tone for 0.8 s, fading out, as 16-bit mono WAV.
    private Answer sound(String id) {
        String[] item = item(id);
        if (item == null || !item[1].equals("sonido")) return error(404, "No existe ese sonido.");
        int rate = 22050;
        int samples = rate * 8 / 10;
        byte[] wav = new byte[44 + samples * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double hz = Double.parseDouble(item[4]);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000 * (1 - (double) i / samples)));
        }
        return file("audio/wav", wav);
    }

    // ---- the update: a small zip (an APK is one) that says which version it is

    private String updateName() {
        return "motor-" + updateVersion + ".apk";
    }

    /**
     * The package is only a ZIP holding one text file, so it is not an installable APK: Android's
     * installer wants an AndroidManifest.xml and a signature inside it, and reads the version from
     * the manifest. Here the version is only written into LEEME.txt, while the name and digest
     * come from motor.json.
     */
    private static byte[] makePackage(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("LEEME.txt"));
            zip.write(("Paquete de prueba del sustituto local, versión " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    // ---- helpers

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Answer json(Object value) {
        Answer a = new Answer();
        StringBuilder s = new StringBuilder();
        write(s, value);
        a.body = s.toString().getBytes(StandardCharsets.UTF_8);
        return a;
    }

    private static Answer error(int status, String text) {
        Answer a = json(obj("error", text));
        a.status = status;
        return a;
    }

    private static Answer file(String type, byte[] body) {
        Answer a = new Answer();
        a.type = type;
        a.body = body;
        return a;
    }

    private static void write(StringBuilder out, Object v) {
        if (v == null || v instanceof Boolean) {
            out.append(v);
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            out.append(d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.append(sep);
                write(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                out.append(sep);
                write(out, o);
                sep = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    // Reads the JSON object the client posts (strings, numbers, booleans, null, objects, arrays).
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        if (text.isBlank()) return new HashMap<>();
        int[] pos = {0};
        Object value = read(text, pos);
        if (!(value instanceof Map)) throw new IllegalArgumentException("se esperaba un objeto JSON");
        return (Map<String, Object>) value;
    }

    private static Object read(String t, int[] p) {
        while (Character.isWhitespace(t.charAt(p[0]))) p[0]++;
        char c = t.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(t.charAt(p[0]))) p[0]++;
                if (t.charAt(p[0]) == '}') { p[0]++; return m; }
                if (t.charAt(p[0]) == ',') { p[0]++; continue; }
                String key = (String) read(t, p);
                while (t.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put(key, read(t, p));
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(t.charAt(p[0]))) p[0]++;
                if (t.charAt(p[0]) == ']') { p[0]++; return l; }
                if (t.charAt(p[0]) == ',') { p[0]++; continue; }
                l.add(read(t, p));
            }
        }
        if (c == '"') {
            StringBuilder s = new StringBuilder();
            for (p[0]++; t.charAt(p[0]) != '"'; p[0]++) {
                char ch = t.charAt(p[0]);
                if (ch == '\\') {
                    char e = t.charAt(++p[0]);
                    if (e == 'u') { s.append((char) Integer.parseInt(t.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; }
                    else s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                } else {
                    s.append(ch);
                }
            }
            p[0]++;
            return s.toString();
        }
        int start = p[0];
        while (p[0] < t.length() && ",}] \n\r\t".indexOf(t.charAt(p[0])) < 0) p[0]++;
        String word = t.substring(start, p[0]);
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        if (word.equals("null")) return null;
        return Double.parseDouble(word);
    }
}
