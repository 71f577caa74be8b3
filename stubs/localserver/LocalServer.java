/*
 * Stand-in for the two servers the program talks to: the app's own HTTP API
 * (com.autonavi.server.aos requests, responsor replies) and the location SDK's service API
 * (com.ixnoria.sdk.network). One in-process server on the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 on a free port, over one in-memory Store, so what one client writes the other reads.
 * The app's API lives at appUrl(), the SDK's at sdkUrl(); AppApi and SdkApi compute every reply
 * from the Store and the request.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class LocalServer {

    /** The key the stand-in of the native libserverkey gives the app. */
    static final String SSO_KEY = "lovestub";

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;
    private static Store store;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private LocalServer() {
    }

    /** Starts the server once (later calls return the same port); a start after stop() begins with a fresh store. */
    public static synchronized int start() {
        if (server != null) {
            return port;
        }
        try {
            store = new Store();
            // A restart takes the port of the run before, so that clients still holding its URLs
            // (the SDK keeps its base URL for the life of the process) reach the fresh store.
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            } catch (java.net.BindException e) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            }
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "localserver");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", LocalServer::handle);
            // The dispatcher thread inherits daemon status from the thread that starts it, so a
            // run that never calls stop() can still exit.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            port = server.getAddress().getPort();
            return port;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("local server could not start on 127.0.0.1", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            store = null;
        }
    }

    public static String appUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public static String sdkUrl() {
        return "http://127.0.0.1:" + port + "/sdk/api";
    }

    /**
     * The operator's side of feedback, which no client request covers: answers the feedback
     * feedbackId, and its author gets the answer as a notice of type 1. False if there is no such
     * feedback (or the server is stopped).
     */
    public static boolean replyFeedback(long feedbackId, String reply) {
        Store s;
        synchronized (LocalServer.class) {
            s = store;
        }
        if (s == null) {
            return false;
        }
        synchronized (s) {
            return AppApi.replyFeedback(s, feedbackId, reply);
        }
    }

    /** One request as the handlers see it: normalised path, merged parameters, raw text body and file parts. */
    static final class Req {
        String method;
        /** Without leading or trailing "/", repeated "/" collapsed, e.g. "bbs/favour". */
        String path;
        final Map<String, String> params = new HashMap<>();
        String body = "";
        final Map<String, byte[]> files = new HashMap<>();

        /** A missing parameter, "" or the text "null" (what the app sends for a null field) is null. */
        String str(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        long lng(String name, long def) {
            String v = str(name);
            if (v == null) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(v.trim());
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        int num(String name, int def) {
            return (int) lng(name, def);
        }

        double dbl(String name, double def) {
            String v = str(name);
            try {
                return v == null ? def : Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Req req = parse(ex);
            Object reply;
            Store s;
            synchronized (LocalServer.class) {
                s = store;
            }
            if (s == null) {
                throw new IllegalStateException("stopped");
            }
            synchronized (s) {
                if (req.path.startsWith("sdk/api/")) {
                    reply = new SdkApi(s).handle(req, req.path.substring("sdk/api/".length()));
                } else if (req.path.startsWith("avatar/")) {
                    reply = s.avatars.get(req.path.substring("avatar/".length()));
                } else {
                    reply = new AppApi(s, appUrl()).handle(req);
                }
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/jpeg";
            } else if (reply == null) {
                status = 404;
                out = ("{\"result\":false,\"status\":\"error\",\"message\":\"no such endpoint: " + req.path + "\"}")
                        .getBytes(StandardCharsets.US_ASCII);
            } else {
                out = ascii(GSON.toJson(reply)).getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"result\":false,\"status\":\"error\",\"message\":" + ascii(GSON.toJson(String.valueOf(e))) + "}")
                    .getBytes(StandardCharsets.US_ASCII);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The clients read replies in the platform charset, so every non-ASCII char goes out as a JSON escape. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // "//bbs/favour/?.." parses as authority "bbs" with path "/favour/": put the authority back.
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            path = "/" + uri.getRawAuthority() + path;
        }
        req.path = URLDecoder.decode(path, "UTF-8").replaceAll("/+", "/").replaceAll("^/|/$", "");
        parseQuery(uri.getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        ctype = ctype == null ? "" : ctype;
        if (ctype.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (ctype.startsWith("multipart/form-data")) {
            parseMultipart(body, ctype, req);
        } else {
            req.body = new String(body, StandardCharsets.UTF_8);
        }
        // Account requests carry their whole query DES-encrypted in q=.
        String q = req.params.remove("q");
        if (q != null) {
            try {
                parseQuery(decrypt(q), req.params);
            } catch (Exception e) {
                req.params.put("q", q);
            }
        }
        return req;
    }

    static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    /** DES (ECB, PKCS5) with the first 8 bytes of the key, Base64 with line breaks: as the app's DesCipher. */
    static String decrypt(String base64) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(base64.trim());
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(SSO_KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static void parseMultipart(byte[] body, String ctype, Req req) {
        int b = ctype.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) {
                continue;
            }
            String head = part.substring(0, sep);
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
