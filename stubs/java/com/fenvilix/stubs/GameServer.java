package com.fenvilix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game server (https://play.racing.example), which cannot be
 * had here: HTTPS on 127.0.0.1:443, reached through stubs/hosts, with the
 * certificate the build makes under target/. Every answer is computed from the
 * files of a game folder (stubs/game): the page, its static files, the packs
 * and the app's next version. Run alone: java -cp target/test-classes
 * com.fenvilix.stubs.GameServer [folder].
 */
public final class GameServer {
    private static final Pattern FILE =
            Pattern.compile("^/(static|packs|android)(/[A-Za-z0-9._-]+)+$");
    private static final Pattern APK = Pattern.compile("\"file\"\\s*:\\s*\"([A-Za-z0-9._-]+)\"");

    private final File dir;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final List<String> diag = Collections.synchronizedList(new ArrayList<>());
    /** Whether /api/client gives each file's sha256; a server may list files without it. */
    public volatile boolean sums = true;

    private GameServer(File dir) throws Exception {
        this.dir = dir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(
                System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", this::handle);
    }

    /** Serves the game folder until stop(). */
    public static GameServer start(File dir) throws Exception {
        GameServer s = new GameServer(dir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The bodies POSTed to /android/diag, oldest first. */
    public List<String> diagBodies() {
        return new ArrayList<>(diag);
    }

    /** The build id: a digest of the page and its static files. */
    public String build() throws IOException {
        StringBuilder all = new StringBuilder(sha256(read("index.html")));
        for (String name : statics()) all.append(name).append(sha256(read("static/" + name)));
        return sha256(all.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String type = "application/json";
        byte[] body;
        int status = 200;
        try {
            if ("POST".equals(x.getRequestMethod()) && path.equals("/android/diag")) {
                diag.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = json("{\"ok\":true}");
            } else if (!"GET".equals(x.getRequestMethod())) {
                status = 405;
                body = new byte[0];
            } else if (path.equals("/")) {
                type = "text/html; charset=utf-8";
                body = read("index.html");
            } else if (path.equals("/api/version")) {
                body = json("{\"build\":\"" + build() + "\"}");
            } else if (path.equals("/api/client")) {
                StringBuilder files = new StringBuilder();
                for (String name : statics()) {
                    files.append(files.length() > 0 ? "," : "").append("{\"path\":\"/static/")
                            .append(name).append('"');
                    if (sums) {
                        files.append(",\"sha256\":\"").append(sha256(read("static/" + name)))
                                .append('"');
                    }
                    files.append('}');
                }
                body = json("{\"build\":\"" + build() + "\",\"files\":[" + files + "]}");
            } else if (path.equals("/android/update")) {
                String version = new String(read("android/version.json"),
                        StandardCharsets.UTF_8).trim();
                Matcher m = APK.matcher(version);
                if (!m.find()) throw new IOException("no file in version.json");
                byte[] apk = read("android/" + m.group(1));
                body = json(version.substring(0, version.lastIndexOf('}'))
                        + ",\"url\":\"https://" + x.getRequestHeaders().getFirst("Host")
                        + "/android/" + m.group(1) + "\",\"sha256\":\"" + sha256(apk)
                        + "\",\"size\":" + apk.length + "}");
            } else if (FILE.matcher(path).matches() && !path.contains("/../")) {
                type = "application/octet-stream";
                body = read(path.substring(1));
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (IOException e) {
            status = 404;
            body = new byte[0];
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    private List<String> statics() {
        String[] names = new File(dir, "static").list();
        List<String> out = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        Collections.sort(out);
        return out;
    }

    private byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(dir, path).toPath());
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/game");
        GameServer s = start(dir);
        System.out.println("game server on https://127.0.0.1:443 serving " + dir
                + ", build " + s.build());
    }
}
