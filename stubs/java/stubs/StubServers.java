/*
 * STAND-IN, not part of the app: a small local replacement for the two servers the launcher talks
 * to, which can't be had here. On one loopback port it is
 *  - the pack server: GET serves the files of a folder (200 whole, 206 from "Range: bytes=N-",
 *    404 when missing);
 *  - the report endpoint: POST takes a JSON report, keeps it as report-N.json in a folder, prints
 *    a line naming its event_type and stage, and answers {"ok":true,"id":N}; a body that is not
 *    JSON gets a 400.
 * Run by itself: java stubs/java/stubs/StubServers.java <port> <pack folder> [report folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServers {
    /** Each GET as "path" or "path from=N" when a Range was asked, in arrival order. */
    public final List<String> gets = Collections.synchronizedList(new ArrayList<>());
    /** Each accepted report body, in arrival order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final File packDir;
    private final File reportDir;
    private final PrintStream out;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServers <port> <pack folder> [report folder]");
            System.exit(2);
        }
        File reports = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("reports").toFile();
        StubServers s = start(Integer.parseInt(args[0]), new File(args[1]), reports, System.out);
        System.out.println("stand-in servers on " + s.baseUrl() + ", reports in " + reports);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StubServers start(int port, File packDir, File reportDir, PrintStream out)
            throws IOException {
        return new StubServers(port, packDir, reportDir, out);
    }

    private StubServers(int port, File packDir, File reportDir, PrintStream out) throws IOException {
        this.packDir = packDir;
        this.reportDir = reportDir;
        this.out = out;
        reportDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                if ("POST".equals(ex.getRequestMethod())) report(ex);
                else serveFile(ex);
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String reportUrl() {
        return baseUrl() + "/reportes.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the open form bytes=N- is parsed. Any other Range value, such as bytes=0-99 or
        // bytes=-500, counts as from=0 and gets the whole file with 200, where a server that
        // supports closed or suffix ranges would answer 206 with just that slice.
        long from = range != null && range.startsWith("bytes=") && range.endsWith("-")
                ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        gets.add(range != null ? path + " from=" + from : path);
        File f = new File(packDir, path);
        if (path.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        // An empty file gets 416 even when no Range was sent, since from defaults to 0. A usual
        // HTTP server answers such a GET with 200 and an empty body.
        if (from >= all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, "text/plain", new byte[0]);
        } else if (from > 0) {
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            byte[] tail = new byte[(int) (all.length - from)];
            System.arraycopy(all, (int) from, tail, 0, tail.length);
            send(ex, 206, "application/octet-stream", tail);
        } else {
            send(ex, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream", all);
        }
    }

    private void report(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object parsed;
        try {
            parsed = new Json(body).document();
        } catch (IllegalArgumentException e) {
            send(ex, 400, "application/json",
                    "{\"ok\":false,\"error\":\"not JSON\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!(parsed instanceof Map)) {
            send(ex, 400, "application/json",
                    "{\"ok\":false,\"error\":\"not a JSON object\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int id;
        synchronized (reports) {
            reports.add(body);
            id = reports.size();
        }
        Files.write(new File(reportDir, "report-" + id + ".json").toPath(),
                body.getBytes(StandardCharsets.UTF_8));
        Map<?, ?> m = (Map<?, ?>) parsed;
        out.println("report " + id + ": event_type=" + m.get("event_type") + " stage=" + m.get("stage"));
        send(ex, 200, "application/json",
                ("{\"ok\":true,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** A plain JSON reader: objects become maps, arrays lists; anything malformed throws. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object document() {
            Object v = value();
            skipSpace();
            if (i != s.length()) throw error();
            return v;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            skipSpace();
            if (peek('}')) return m;
            do {
                skipSpace();
                if (i >= s.length() || s.charAt(i) != '"') throw error();
                String key = string();
                skipSpace();
                expect(':');
                m.put(key, value());
                skipSpace();
            } while (peek(','));
            expect('}');
            return m;
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            skipSpace();
            if (peek(']')) return l;
            do {
                l.add(value());
                skipSpace();
            } while (peek(','));
            expect(']');
            return l;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    case '"': case '\\': case '/': b.append(e); break;
                    default: throw error();
                }
            }
            throw error();
        }

        private Number number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                // Double.parseDouble also takes forms that JSON forbids, such as +1, .5, 1. or 01,
                // so these pass here where a strict JSON parser rejects them; every number comes
                // back as a Double.
                return Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
