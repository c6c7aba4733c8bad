// Stand-in for the dashboard's web side (HTTP upload / delete / profile API + WebSocket server)
// and for a Discord webhook: everything stays in memory, on 127.0.0.1, and is printed as it comes.
package stub.web;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebSide {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final String HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
    private static final Map<String, String> ACTIONS = Map.of("chat", "chat", "cmd", "cmd", "max", "set_max_players");

    private record Reply(int code, String type, byte[] body) {}
    private record Action(String type, String value) {} // a record keeps "type" before "value" in the JSON

    private final int wantedHttpPort, wantedWsPort;
    private final String token;
    private HttpServer http;
    private Ws ws;

    private final List<JsonObject> payloads = new CopyOnWriteArrayList<>();
    private final List<String> auths = new CopyOnWriteArrayList<>();
    private final List<JsonObject> embeds = new CopyOnWriteArrayList<>();
    private final List<JsonObject> profiles = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> deleted = new CopyOnWriteArrayList<>();

    /** Ports may be 0 (ephemeral). A null token only checks that header and field agree. */
    public WebSide(int httpPort, int wsPort, String token) {
        this.wantedHttpPort = httpPort;
        this.wantedWsPort = wsPort;
        this.token = token;
    }

    public List<JsonObject> payloads() { return payloads; }
    public List<String> auths() { return auths; }
    public List<JsonObject> embeds() { return embeds; }
    public List<JsonObject> profiles() { return profiles; }
    public Map<String, byte[]> files() { return files; }
    public List<String> deleted() { return deleted; }
    public int httpPort() { return http != null ? http.getAddress().getPort() : wantedHttpPort; }
    public int wsPort() { return ws != null ? ws.getPort() : wantedWsPort; }

    /** Binds both servers on 127.0.0.1 and returns once both listen. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedHttpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        Ws w = ws = new Ws(new InetSocketAddress("127.0.0.1", wantedWsPort));
        w.setReuseAddr(true);
        w.start();
        boolean up;
        try {
            up = w.ready.await(10, TimeUnit.SECONDS) && w.failure == null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            up = false;
        }
        if (!up) {
            stop();
            throw new IOException("[web] le serveur WebSocket n'a pas démarré", w.failure);
        }
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); http = null; }
        if (ws != null) {
            try { ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            ws = null;
        }
    }

    // ── HTTP ────────────────────────────────────────────────────────────
    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
        } catch (RuntimeException e) { // bad JSON, bad form encoding, wrong JSON shape...
            log("requête illisible sur " + ex.getRequestURI() + ": " + e);
            r = text(400, "requête illisible: " + e.getMessage());
        }
        if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
    }

    private Reply route(HttpExchange ex, String method, String path, byte[] body) {
        byte[] stored = files.get(path.substring(1));
        if (method.equals("GET") && stored != null) return new Reply(200, HTML, stored);
        if (!method.equals("POST")) return text(404, "introuvable");
        return switch (path) {
            case "/upload.php" -> upload(ex, body);
            case "/old-upload.php" -> {
                // https on purpose: HttpURLConnection silently follows a same-protocol 302 (as a GET),
                // so only a protocol change brings the plug-in to its "Redirection 302" error.
                ex.getResponseHeaders().set("Location", "https://127.0.0.1:" + httpPort() + "/upload.php");
                yield text(302, "déplacé");
            }
            case "/delete.php" -> delete(ex, body);
            case "/api.php" -> api(body);
            case "/webhook" -> webhook(body);
            default -> text(404, "introuvable");
        };
    }

    private Reply upload(HttpExchange ex, byte[] body) {
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = BOUNDARY.matcher(type);
        Map<String, byte[]> parts = b.find() ? multipart(body, b.group(1)) : null;
        if (parts == null) return text(400, "multipart/form-data attendu");
        String name = utf8(parts.get("filename"));
        byte[] file = parts.get("file");
        if (!tokenOk(utf8(parts.get("token")), ex)) return refused("upload");
        if (name == null || !NAME.matcher(name).matches()) return text(400, "nom de fichier invalide");
        if (file == null) return text(400, "champ file manquant");
        files.put(name, file);
        log("snapshot reçu: " + name + " (" + file.length + " octets)");
        return text(200, "OK");
    }

    /** Parts by field name, or null when the body is not a well-formed multipart body. */
    private static Map<String, byte[]> multipart(byte[] bytes, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so offsets and contents stay byte-exact.
        String body = new String(bytes, ISO_8859_1), delim = "\r\n--" + boundary;
        int pos = body.indexOf(delim.substring(2)); // the first delimiter has no CRLF before it
        if (pos < 0) return null;
        pos += delim.length() - 2;
        Map<String, byte[]> parts = new HashMap<>();
        while (!body.startsWith("--", pos)) { // "--" after a delimiter closes the body
            int end = body.indexOf("\r\n\r\n", pos), next = end < 0 ? -1 : body.indexOf(delim, end + 4);
            if (next < 0) return null;
            Matcher m = PART_NAME.matcher(body.substring(pos, end));
            if (m.find()) parts.put(m.group(1), body.substring(end + 4, next).getBytes(ISO_8859_1));
            pos = next + delim.length();
        }
        return parts;
    }

    private Reply delete(HttpExchange ex, byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        if (!tokenOk(form.get("token"), ex)) return refused("suppression");
        String name = form.get("filename");
        if (name == null || !NAME.matcher(name).matches()) return text(400, "nom de fichier invalide");
        if (files.remove(name) == null) {
            log("suppression demandée pour un snapshot inconnu: " + name);
        } else {
            deleted.add(name);
            log("snapshot supprimé: " + name);
        }
        return text(200, "OK");
    }

    private Reply api(byte[] body) {
        JsonObject o = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        if (token != null && !token.equals(str(o, "token"))) return refused("api");
        JsonObject p = o.getAsJsonObject("profiles");
        if (p == null) return text(400, "profiles manquant");
        List<String> names = new ArrayList<>();
        p.entrySet().forEach(e -> names.add(e.getValue().isJsonObject()
                ? Objects.requireNonNullElse(str(e.getValue().getAsJsonObject(), "name"), e.getKey()) : e.getKey()));
        profiles.add(p);
        log("profils reçus: " + String.join(", ", names));
        return text(200, "OK");
    }

    private Reply webhook(byte[] body) {
        JsonElement list = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().get("embeds");
        // A body without embeds gets 400 here, whereas Discord also accepts a webhook message that
        // carries only content.
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) return text(400, "aucun embed");
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject embed = e.getAsJsonObject();
            embeds.add(embed);
            log("webhook: " + show(embed, "title") + " | " + show(embed, "description").replace("\n", " / ")
                    + " | couleur " + show(embed, "color"));
        }
        // The query string is never read, so a wait=true request still gets 204 here, where
        // Discord answers 200 with the created message.
        return new Reply(204, null, new byte[0]); // what Discord answers
    }

    private boolean tokenOk(String field, HttpExchange ex) {
        return field != null && field.equals(ex.getRequestHeaders().getFirst("X-Dashboard-Token"))
                && (token == null || token.equals(field));
    }

    private static Reply refused(String what) {
        log(what + ": refusé, jeton invalide");
        return text(403, "jeton invalide");
    }

    private static Reply text(int code, String body) { return new Reply(code, TEXT, body.getBytes(UTF_8)); }

    // ── WebSocket ───────────────────────────────────────────────────────
    private final class Ws extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) { super(address); }

        @Override public void onStart() { ready.countDown(); }
        @Override public void onOpen(WebSocket c, ClientHandshake h) { log("WebSocket ouverte: " + c.getRemoteSocketAddress()); }
        @Override public void onMessage(WebSocket c, String message) { received(c, message); }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {
            log("WebSocket fermée (" + (code + " " + reason).strip() + ")");
        }
        @Override public void onError(WebSocket c, Exception e) {
            if (c == null) { failure = e; ready.countDown(); } // the server itself failed (e.g. port taken)
            log("erreur WebSocket: " + e);
        }
    }

    /** The connection's attachment is its server id once it has authenticated. */
    private void received(WebSocket c, String message) {
        JsonObject o;
        try {
            o = JsonParser.parseString(message).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            o = null;
        }
        if (c.getAttachment() == null) {
            if (o == null || !"auth".equals(str(o, "type")) || (token != null && !token.equals(str(o, "token")))) {
                log("auth refusée, connexion fermée: " + (o == null ? "message illisible" : "type " + show(o, "type")));
                c.close(1008, "auth refusée"); // 1008 = policy violation
                return;
            }
            String server = Objects.requireNonNullElse(str(o, "server"), "?");
            c.setAttachment(server);
            auths.add(server);
            log("auth: serveur " + server);
        } else if (o == null) {
            log("message illisible: " + message);
        } else {
            payloads.add(o);
            JsonObject s = o.get("stats") instanceof JsonObject stats ? stats : new JsonObject();
            String tps = s.get("tps") instanceof JsonPrimitive t && t.isNumber()
                    ? String.format(Locale.ROOT, "%.1f", t.getAsDouble()) : "?";
            log("stats: TPS " + tps + " | RAM " + show(s, "ram_percent") + "% | entités " + show(s, "total_entities")
                    + " | joueurs " + show(s, "players_online") + "/" + show(s, "max_players")
                    + " | anticheat " + show(s, "ac_data") + " | chat " + show(o, "chat"));
        }
    }

    /** An action typed at the web side: chat <text>, cmd <command line>, max <n>, or raw JSON. */
    public void console(String line) {
        String l = line.strip();
        String[] words = l.split("\\s+", 2);
        String type = ACTIONS.get(words[0]);
        String message;
        if (l.startsWith("{")) {
            message = l;
        } else if (type != null && words.length == 2 && (!words[0].equals("max") || words[1].matches("\\d+"))) {
            message = new Gson().toJson(Map.of("actions", List.of(new Action(type, words[1]))));
        } else {
            log("usage: chat <texte> | cmd <commande> | max <n> | {json brut}");
            return;
        }
        int sent = 0;
        Ws w = ws;
        if (w != null) for (WebSocket c : w.getConnections()) {
            if (c.getAttachment() != null && c.isOpen()) { c.send(message); sent++; }
        }
        log("envoyé à " + sent + " connexion(s): " + message);
    }

    /** JSON strings as their text, other values as JSON, null when absent. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Same as str, "?" when absent, for printing. */
    private static String show(JsonObject o, String key) { return Objects.requireNonNullElse(str(o, key), "?"); }

    private static String utf8(byte[] b) { return b == null ? null : new String(b, UTF_8); }

    private static void log(String s) { System.out.println("[web] " + s); }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebSide <httpPort> <wsPort> [token]");
            System.exit(2);
        }
        WebSide w = new WebSide(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        w.start();
        String h = "http://127.0.0.1:" + w.httpPort();
        log("à mettre dans la config d'AntiLag:");
        log("  dashboard.upload-url: " + h + "/upload.php   (" + h + "/old-upload.php pour une redirection)");
        log("  dashboard.base-url: " + h + "/");
        log("  dashboard.delete-url: " + h + "/delete.php");
        log("  dashboard.api-url: " + h + "/api.php");
        log("  dashboard.ws-url: ws://127.0.0.1:" + w.wsPort());
        if (w.token != null) log("  dashboard.secret-token: " + w.token);
        log("  discord-alerts.webhook-url: " + h + "/webhook");
        log("console: chat <texte> | cmd <commande> | max <n> | {json brut}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) w.console(line);
        w.stop();
    }
}
