/*
 * Stand-in for the app's own backend, which can't be had here: a small HTTPS server on this
 * machine that answers the app's requests from what they carry and keeps what it receives.
 * Every host the app names resolves here through the JVM's jdk.net.hosts.file, and its
 * certificate is trusted through javax.net.ssl.trustStore (both written by build/prepare.sh).
 * Endpoints are routed by path; each area of the app registers its own in register().
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** One endpoint: reads the request, writes the answer. */
    public interface Route {
        void handle(Request req) throws IOException;
    }

    private static BackendServer instance;

    private final Map<String, Route> routes = new HashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        BackendServer s = start();
        System.out.println("backend stand-in listening on " + s.server.getAddress() + " for " + s.routes.keySet());
    }

    /** Starts the stand-in once per class loader; later calls return the running one. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            BackendServer s = new BackendServer();
            s.register();
            s.listen();
            instance = s;
        }
        return instance;
    }

    private void register() {
        CoreEndpoints.register(this);
        StampEndpoints.register(this);
        BillingEndpoints.register(this);
        PhotoEndpoints.register(this);
        VideoEndpoints.register(this);
    }

    /** Sets the route of a path; returns the one it replaces. */
    public Route route(String path, Route route) {
        return routes.put(path, route);
    }

    /** The requests received so far on a path, oldest first. */
    public List<Request> received(String path) {
        List<Request> out = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    private void listen() throws Exception {
        String ip = System.getProperty("backend.ip", "127.0.0.1");
        int port = Integer.getInteger("backend.port", 443);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/stub-backend/server.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            received.add(req);
            Route route = routes.get(req.path);
            if (route == null) {
                req.reply(404, "text/plain", "not found: " + req.path);
            } else {
                route.handle(req);
            }
        } catch (RuntimeException e) {
            byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /** A received request: its path, query, headers and form fields (urlencoded or multipart). */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final byte[] body;
        private final HttpExchange ex;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = decodeForm(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = header("Content-Type");
            if (type == null) type = "";
            if (type.startsWith("application/x-www-form-urlencoded")) {
                fields.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A form field, else a query parameter. */
        public String field(String name) {
            String v = fields.get(name);
            return v != null ? v : query.get(name);
        }

        public void reply(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data);
        }

        public void reply(int status, String type, String text) throws IOException {
            reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public void replyJson(Object value) throws IOException {
            reply(200, "application/json; charset=utf-8", new Gson().toJson(value));
        }

        public void setHeader(String name, String value) {
            ex.getResponseHeaders().set(name, value);
        }

        private void parseMultipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // CRLF before the delimiter
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, data);
                        fileNames.put(name, fileName);
                    } else {
                        fields.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attribute(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
