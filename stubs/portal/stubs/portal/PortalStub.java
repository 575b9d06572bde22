// Stand-in for the city portal's server (www.portal.example, www.city-portal.example, www.newsportal.example,
// www.news-portal.example, www.localnews.example) in tests: an HTTPS server on 127.0.0.1:443 that keeps
// what it receives. The hosts reach it through stubs/portal/hosts (-Djdk.net.hosts.file) and trust its
// key through the keystore the build makes (target/portal-stub.p12, also -Djavax.net.ssl.trustStore).
// Alone: java -Djavax.net.ssl.trustStore=target/portal-stub.p12 -cp target/test-classes stubs.portal.PortalStub
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one HTTPS server per JVM that logs every request and answers by path: token saves and
 * deletions fill records the tests read, /check_auth/ counts calls and checks the session cookie,
 * and other paths get fixed bodies. A server started from another class loader is stopped first
 * through the Runnable kept in the system properties. Tests call start(), add sessions, then read
 * the synchronized getters and reset() between cases.
 */
public final class PortalStub {

    /** One request as received; header names are matched without regard to case. */
    public record Request(String method, String host, String path, String query,
                          Map<String, List<String>> headers, String body) {
        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** A device registration from POST /save_fcm_token/ with the request's Cookie header. */
    public record Registration(String token, String installationId, Boolean notificationsEnabled,
                               String platform, String cookie) {}

    /** A token deletion from POST /delete_fcm_token/ with the request's Cookie header. */
    public record Deletion(String token, String cookie) {}

    /** A download from GET /files/... with the headers the downloader sent. */
    public record Download(String path, String cookie, String userAgent) {}

    private static final String STOPPER = "stubs.portal.stopper";
    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?[0-9][0-9.eE+-]*)");
    private static PortalStub running;

    private final HttpsServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final List<Deletion> deletions = new ArrayList<>();
    private final List<Download> downloads = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    private int checkAuthCount;

    private PortalStub() throws Exception {
        String store = System.getProperty("portal.stub.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/portal-stub.p12"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's key comes from the same keystore file that clients trust, unless
        // portal.stub.keystore names another.
        kmf.init(KeyStore.getInstance(new File(store), pass), pass);
        // TLS of the first provider: under Robolectric that is Conscrypt, and the JDK's own TLS no longer
        // initialises once Conscrypt is first (its EC parameters reject the JDK's binary curves).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine(); // fails here, at start(), rather than in the server's threads
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Daemon threads never keep the JVM alive, so main() joins its own thread to stay up.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once and returns the running one; a server left by another class loader is stopped first. */
    public static synchronized PortalStub start() {
        // A repeat call returns the same server with its records kept.
        if (running != null) return running;
        Object other = System.getProperties().get(STOPPER);
        if (other instanceof Runnable) ((Runnable) other).run();
        try {
            running = new PortalStub();
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in did not start on 127.0.0.1:443 (another JVM holding the port?)", e);
        }
        Runnable stopper = PortalStub::stop;
        System.getProperties().put(STOPPER, stopper);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        ((java.util.concurrent.ExecutorService) running.server.getExecutor()).shutdownNow();
        running = null;
        System.getProperties().remove(STOPPER);
    }

    /** Makes the cookie "sessionid=id" an authenticated session for /check_auth/. */
    public synchronized void addSession(String id) {
        sessions.add(id);
    }

    /** Forgets every request, registration, deletion, download, session and the /check_auth/ count. */
    public synchronized void reset() {
        requests.clear();
        registrations.clear();
        deletions.clear();
        downloads.clear();
        sessions.clear();
        checkAuthCount = 0;
    }

    public synchronized List<Request> requests() {
        return List.copyOf(requests);
    }

    public synchronized List<Request> requests(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }

    public synchronized Registration registration(String token) {
        return registrations.get(token);
    }

    public synchronized Map<String, Registration> registrations() {
        return Map.copyOf(registrations);
    }

    public synchronized List<Deletion> deletions() {
        return List.copyOf(deletions);
    }

    public synchronized List<Download> downloads() {
        return List.copyOf(downloads);
    }

    public synchronized int checkAuthCount() {
        return checkAuthCount;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            Request req = new Request(method, host, path, ex.getRequestURI().getRawQuery(),
                    Collections.unmodifiableMap(headers),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = req.header("Cookie");
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            synchronized (this) {
                requests.add(req);
                if (path.contains("/fail/")) {
                    status = 500;
                    type = "text/plain; charset=utf-8";
                    out = "Internal Server Error".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/save_fcm_token/") || path.equals("/delete_fcm_token/")) {
                    Map<String, Object> json = parseFlatJson(req.body());
                    if (!method.equals("POST")) {
                        status = 405;
                        out = "{\"error\": \"method not allowed\"}".getBytes(StandardCharsets.UTF_8);
                    } else if (!(json.get("token") instanceof String token)) {
                        status = 400;
                        out = "{\"error\": \"token required\"}".getBytes(StandardCharsets.UTF_8);
                    } else {
                        if (path.equals("/save_fcm_token/")) {
                            // A save replaces any earlier registration under that token. A field
                            // of another JSON type makes a cast throw, and the catch then answers
                            // 500 with the exception text.
                            registrations.put(token, new Registration(token, (String) json.get("installation_id"),
                                    (Boolean) json.get("notifications_enabled"), (String) json.get("platform"), cookie));
                        } else {
                            registrations.remove(token);
                            deletions.add(new Deletion(token, cookie));
                        }
                        out = "{\"success\": true}".getBytes(StandardCharsets.UTF_8);
                    }
                } else if (path.equals("/check_auth/")) {
                    checkAuthCount++;
                    out = ("{\"authenticated\": " + sessions.contains(sessionId(cookie)) + "}")
                            .getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/news_json/")) {
                    out = Files.readAllBytes(new File(dataDir(), "news.json").toPath());
                } else if (path.startsWith("/media/")) {
                    type = "image/png";
                    out = image("png");
                } else if (path.startsWith("/files/")) {
                    type = contentType(path);
                    out = fileBytes(path);
                    downloads.add(new Download(path, cookie, req.header("User-Agent")));
                } else {
                    type = "text/html; charset=utf-8";
                    out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Городской портал</title></head>"
                            + "<body><h1>Городской портал</h1><p>" + path.replace("<", "&lt;") + "</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // For HEAD, a length of -1 sends no body, though the bytes were still built.
            ex.sendResponseHeaders(status, method.equals("HEAD") ? -1 : out.length);
            if (!method.equals("HEAD")) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A 500 can go out only while no headers have been sent; otherwise the exchange is
            // just closed.
            if (ex.getResponseCode() == -1) {
                byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            }
        } finally {
            ex.close();
        }
    }

    /** The bytes GET /files/{path} serves: a small image for .jpg/.jpeg/.png, else a text naming the path. */
    public static byte[] fileBytes(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return image("jpg");
        if (p.endsWith(".png")) return image("png");
        return ("Melsatix24 test file " + path + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** A solid orange 8x8 image in the given ImageIO format ("png" or "jpg"). */
    static byte[] image(String format) {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) img.setRGB(x, y, 0xFFA000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String sessionId(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            // The split keeps everything after the first equals sign, so "a=1; sessionid=x=y"
            // gives "x=y".
            if (kv.length == 2 && kv[0].equals("sessionid")) return kv[1];
        }
        return null;
    }

    /** The fields of a flat JSON object: strings, booleans, null; numbers as their text. */
    static Map<String, Object> parseFlatJson(String body) {
        Map<String, Object> fields = new HashMap<>();
        Matcher m = FIELD.matcher(body);
        // Pairs are found anywhere in the text, so nested objects are flattened and a later
        // duplicate key overwrites an earlier one.
        while (m.find()) {
            String v = m.group(2);
            fields.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3))
                    : v.equals("null") ? null : v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v);
        }
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> b.append(e);
            }
        }
        return b.toString();
    }

    /** The folder with news.json: -Dportal.stub.dir, else stubs/portal under the working directory. */
    private static File dataDir() {
        return new File(System.getProperty("portal.stub.dir", "stubs/portal"));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Portal stand-in listening on https://127.0.0.1:443 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
