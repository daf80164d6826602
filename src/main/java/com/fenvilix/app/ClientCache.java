package com.fenvilix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game files come from the server the first time they are needed and are
 * kept in a cache on this phone.
 *
 * `current.txt` says which build is running. The HTML and the static files
 * referenced inside it are downloaded first and the pointer is moved last:
 * an update interrupted midway leaves the previous build intact.
 */
final class ClientCache {
    /**
     * Limits the build id to a file-name-safe form, since it is used as the base name of files in
     * the index folder.
     */
    private static final Pattern BUILD = Pattern.compile("^[A-Za-z0-9._-]{1,80}$");
    /**
     * Group 1 must match STATIC_REF's character class exactly, or the page and the request path
     * would name different cache files.
     */
    private static final Pattern STATIC = Pattern.compile("^/static/([A-Za-z0-9._-]{1,160})$");
    /**
     * Unanchored, so it finds every reference inside the HTML; no slashes are allowed, so a name
     * cannot climb out of staticDir.
     */
    private static final Pattern STATIC_REF = Pattern.compile("/static/([A-Za-z0-9._-]{1,160})");
    /**
     * A sha from <build>.sums is used only if it is 64 lowercase hex digits; manifest sums are
     * lowercased before they are saved.
     */
    private static final Pattern SUM = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * With 30_000, a reload 20 s after the last check reuses the build, and one 31 s after asks
     * the server again.
     */
    private static final long RECHECK_MS = 30_000;

    private final String server;
    private final File indexDir;
    private final File staticDir;
    private final File current;
    /**
     * Null means no usable build yet, and static requests then fall back to the network.
     */
    private volatile String build;
    private volatile boolean resetGraphics;

    // The static files each build uses, mirrored on disk in <build>.files.
    private final Map<String, Set<String>> used = new HashMap<>();
    // sha of every file, by build, also kept on disk in <build>.sums so a
    // restarted app can use it without another fetch.
    private final Map<String, Map<String, String>> sums = new HashMap<>();
    // Files whose sha was already checked in this process, so they are not
    // hashed again on every request.
    private final Set<String> verified = new HashSet<>();
    /**
     * One lock object per file name, never removed, so every thread locks the same object for the
     * same file.
     */
    private final Map<String, Object> locks = new HashMap<>();
    volatile boolean offline;
    volatile String maintenance;
    /**
     * Sent to the game as a raw JS literal, so it only ever takes JSON that passes setSafeMode's
     * pattern.
     */
    private volatile String safeMode = "{\"level\":0,\"id\":0}";
    private volatile String graphicsDefault;
    /**
     * Zero forces a server check on the next page request.
     */
    private volatile long checkedAt;

    ClientCache(Context ctx, String server, String graphics) {
        this.server = server;
        File root = new File(ctx.getFilesDir(), "client");
        indexDir = new File(root, "index");
        staticDir = new File(root, "static");
        current = new File(root, "current.txt");
        graphicsDefault = graphics;
        //noinspection ResultOfMethodCallIgnored
        indexDir.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        staticDir.mkdirs();
    }

    String build() {
        return build;
    }

    /**
     * Updates the local build from the server. Returns the error message when
     * there is no current version AND no cache; with a cache it returns null
     * even if the fetch failed, so the game still opens offline.
     */
    synchronized String prepare() {
        // Cleared at each attempt so no earlier result is reported again.
        offline = false;
        maintenance = null;
        String remote = null;
        String err = null;
        try {
            JSONObject version = new JSONObject(Net.getText(server + "/api/version", 10000, null));
            // isNull comes first because optString would turn a JSON null into the text "null".
            remote = version.isNull("build") ? null : version.optString("build", null);
            JSONObject m = version.optJSONObject("maintenance");
            if (m != null) maintenance = m.optString("message", "The game is in maintenance.");
            if (remote != null && !BUILD.matcher(remote).matches()) remote = null;
            // The server named no usable build: the game is then not served from the cache,
            // whatever is stored.
            if (remote == null) {
                build = null;
                checkedAt = System.currentTimeMillis();
                return null;
            }
        } catch (Exception e) {
            offline = true;
            err = "The game server cannot be reached (" + e.getMessage() + ").";
        }

        if (remote != null) {
            File html = new File(indexDir, remote + ".html");
            try {
                // A build whose HTML exists is treated as complete, because fetchClient writes the
                // HTML last.
                if (!html.isFile()) fetchClient(remote, html);
                writeCurrent(remote);
                build = remote;
                checkedAt = System.currentTimeMillis();
                prune();
                return null;
            } catch (Exception e) {
                err = "The game could not be downloaded (" + e.getMessage() + ").";
            }
        }

        // Reached after any failure: the last pointed build is used if its page is still on disk.
        String cached = readCurrent();
        if (cached != null && new File(indexDir, cached + ".html").isFile()) {
            build = cached;
            checkedAt = System.currentTimeMillis();
            return null;
        }
        return err;
    }

    /** Downloads the page and its static files. Only writes the pointer at the end. */
    private void fetchClient(String build, File html) throws IOException {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache");
        // The build comes from /api/version but the page from "/"; no-cache asks for a fresh copy,
        // and 2 MiB is the upper bound.
        byte[] body = Net.getBytes(server + "/", 20000, 2 * 1024 * 1024, h);
        String text = new String(body, StandardCharsets.UTF_8);
        // Guards against a proxy or error reply that is not HTML, which would otherwise be stored
        // as the game.
        if (!text.contains("<html") && !text.toLowerCase().contains("<!doctype html")) {
            throw new IOException("not the game's page");
        }

        // Every file the page references, plus those listed in the manifest,
        // must come down before the pointer moves; the manifest also gives the
        // sha to verify.
        Set<String> refs = new HashSet<>();
        Matcher m = STATIC_REF.matcher(text);
        while (m.find()) refs.add(m.group(1));
        Map<String, String> sums = new HashMap<>();
        try {
            Map<String, String> mh = new HashMap<>();
            mh.put("x-dg-build", build);
            JSONObject manifest = new JSONObject(Net.getText(server + "/api/client", 15000, mh));
            // A manifest naming another build is ignored, so its sums are never used against this
            // build's files.
            if (build.equals(manifest.optString("build", build))) {
                JSONArray files = manifest.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    // Manifest paths ("/static/...") pass the same anchored STATIC pattern.
                    Matcher sm = STATIC.matcher(f.optString("path"));
                    if (sm.matches()) {
                        refs.add(sm.group(1));
                        // A file listed without a sha is kept unchecked, as with no manifest.
                        String sha = f.optString("sha256", "").toLowerCase();
                        if (!sha.isEmpty()) sums.put(sm.group(1), sha);
                    }
                }
            }
        } catch (Exception ignored) {
            // No manifest means downloading without a reference sha.
        }

        for (String f : refs) {
            File dest = new File(staticDir, f);
            String sha = sums.get(f);
            // A file already on disk is reused when it has no sha to compare or its hash matches;
            // otherwise it is fetched again.
            if (dest.isFile() && (sha == null || sha.isEmpty() || sha.equalsIgnoreCase(Net.sha256(dest)))) {
                continue;
            }
            byte[] data = Net.getBytes(server + "/static/" + f, 30000, 64 * 1024 * 1024, null);
            // The whole download, up to 64 MiB, sits in memory and is checked before anything is
            // written.
            if (sha != null && !sha.isEmpty() && !sha.equalsIgnoreCase(Net.sha256(data))) {
                throw new IOException("damaged download: " + f);
            }
            // Under the same per-file lock that requests take.
            synchronized (lockFor(f)) {
                // Requests hash or read the file under the same lock, so they never see a
                // half-written file.
                Net.writeAtomic(dest, data);
            }
            synchronized (verified) { verified.add(f); }
        }
        // The HTML goes last: without it `current` is not touched and the
        // previous build stays intact.
        Net.writeAtomic(html, body);

        // Copies refs so later noteUsed calls do not change the local set.
        synchronized (used) { used.put(build, new HashSet<>(refs)); }
        saveUsed(build);
        saveSums(build, sums);
    }

    /** The lock that serializes the writing and reading of a static file. */
    private Object lockFor(String f) {
        // A shared map, so lookups and inserts are serialized to give one lock per name.
        synchronized (locks) {
            Object lock = locks.get(f);
            if (lock == null) {
                lock = new Object();
                locks.put(f, lock);
            }
            return lock;
        }
    }

    /** Keeps the checksums of a build in memory and, when there are any, in <build>.sums. */
    private void saveSums(String build, Map<String, String> fresh) {
        // An empty map is kept too, so a build with no manifest is not reread from disk on every
        // request.
        synchronized (sums) { sums.put(build, new HashMap<>(fresh)); }
        if (fresh.isEmpty()) return;
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : fresh.entrySet()) {
            out.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        try {
            Net.writeAtomic(new File(indexDir, build + ".sums"), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /** The checksum of a file of a build, from memory or from the index file. */
    private String sumOf(String build, String file) {
        // The first lookup for a build reads <build>.sums once; lines with a bad sha are skipped.
        synchronized (sums) {
            Map<String, String> m = sums.get(build);
            if (m == null) {
                m = new HashMap<>();
                String text = Net.readText(new File(indexDir, build + ".sums"));
                if (text != null) {
                    for (String line : text.split("\n")) {
                        String[] kv = line.trim().split(" ");
                        if (kv.length == 2 && SUM.matcher(kv[1]).matches()) m.put(kv[0], kv[1]);
                    }
                }
                sums.put(build, m);
            }
            return m.get(file);
        }
    }

    /**
     * Empties the cached files of the current build, the page re-downloads
     * them on the next load.
     */
    synchronized void repair() {
        // Read once because build is volatile and may change during the loop.
        String b = build;
        if (b != null) {
            Set<String> files = loadUsed(b);
            if (files != null) for (String f : files) {
                // Under the lock, so a request reading the file is not cut off.
                synchronized (lockFor(f)) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(staticDir, f).delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            new File(indexDir, b + ".html").delete();
        }
        // The files must be hashed again.
        synchronized (verified) { verified.clear(); }
        // The next page request calls prepare, which refetches the build since its HTML was
        // deleted.
        checkedAt = 0;
    }

    private String readCurrent() {
        String b = Net.readText(current);
        b = b == null ? null : b.trim();
        return b != null && BUILD.matcher(b).matches() ? b : null;
    }

    private void writeCurrent(String build) throws IOException {
        String old = readCurrent();
        // Writing the same build again would make previous.txt equal current and drop the real
        // previous build from prune.
        if (build.equals(old)) return;
        Net.writeAtomic(current, build.getBytes(StandardCharsets.UTF_8));
        if (old != null) {
            // Kept so that prune keeps the previous build too.
            Net.writeAtomic(new File(indexDir, "previous.txt"), old.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes the HTML and lists of builds other than the current and previous
     * one, and the static files none of those two references.
     */
    private void prune() {
        Set<String> keep = new HashSet<>();
        String cur = readCurrent();
        // Only the HTML, .files and .sums of current and previous are kept.
        String prev = Net.readText(new File(indexDir, "previous.txt"));
        prev = prev == null ? null : prev.trim();
        if (cur != null) keep.add(cur);
        if (prev != null && BUILD.matcher(prev).matches()) keep.add(prev);

        File[] entries = indexDir.listFiles();
        if (entries != null) for (File f : entries) {
            String n = f.getName();
            if (!n.endsWith(".html") && !n.endsWith(".files") && !n.endsWith(".sums")) continue;
            // The build name is everything before the last dot, so "1.2.html" gives "1.2".
            if (!keep.contains(n.substring(0, n.lastIndexOf('.')))) f.delete();
        }

        // A static file is deleted only when no kept build references it, and
        // only if the file list of every kept build could be read: a missing
        // list keeps everything.
        Set<String> referenced = new HashSet<>();
        // A kept build with no file list leaves the static cache untouched, because its needs
        // cannot be known.
        boolean complete = true;
        for (String b : keep) {
            Set<String> known = loadUsed(b);
            if (known == null) complete = false;
            else referenced.addAll(known);
            // The HTML also lists which files the build needs.
            String html = Net.readText(new File(indexDir, b + ".html"));
            if (html != null) {
                Matcher m = STATIC_REF.matcher(html);
                while (m.find()) referenced.add(m.group(1));
            }
        }
        if (complete) {
            File[] files = staticDir.listFiles();
            if (files != null) for (File f : files) {
                // .part files from an interrupted download are also deleted here, since no list
                // names them.
                if (!referenced.contains(f.getName())) f.delete();
            }
        }
    }

    /** The list of static files each build uses. */
    private Set<String> loadUsed(String build) {
        synchronized (used) {
            Set<String> known = used.get(build);
            if (known != null) return known;
            String text = Net.readText(new File(indexDir, build + ".files"));
            // Null, not an empty set, so prune can tell "unknown" from "uses nothing".
            if (text == null) return null;
            Set<String> files = new HashSet<>();
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) files.add(line.trim());
            }
            used.put(build, files);
            return files;
        }
    }

    private void saveUsed(String build) {
        StringBuilder out = new StringBuilder();
        synchronized (used) {
            Set<String> files = used.get(build);
            // Copied under the lock and written outside it, so disk I/O does not hold the map.
            if (files == null) return;
            for (String f : files) out.append(f).append('\n');
        }
        try {
            Net.writeAtomic(new File(indexDir, build + ".files"), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private void noteUsed(String build, String file) {
        boolean added;
        synchronized (used) {
            Set<String> files = loadUsed(build);
            if (files == null) {
                files = new HashSet<>();
                used.put(build, files);
            }
            // The list file is rewritten only when the name is new.
            added = files.add(file);
        }
        if (added) saveUsed(build);
    }

    boolean sameOrigin(Uri u) {
        Uri s = Uri.parse(server);
        // Only requests to the game server's own scheme and authority are served from the cache.
        return u != null && s.getScheme().equalsIgnoreCase(String.valueOf(u.getScheme()))
                && s.getAuthority().equalsIgnoreCase(String.valueOf(u.getAuthority()));
    }

    /**
     * Answers a GET request for the game's page or a static file out of the
     * local cache, or returns null for the webview to go to the network.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri u = request.getUrl();
        if (!sameOrigin(u)) return null;
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        // "/" and "/index.html" are the page; anything else must be a static file.
        String path = u.getPath() == null ? "/" : u.getPath();
        if (!path.equals("/") && !path.equals("/index.html")) {
            Matcher m = STATIC.matcher(path);
            if (!m.matches() || build == null) return null;
            String f = m.group(1);
            File file = new File(staticDir, f);
            // Under the file lock: a cached file with a known sha is hashed once
            // per process and deleted if it does not match; a missing file is
            // downloaded to a .part file, checked, then renamed into place.
            String buildNow = build;
            try {
                synchronized (lockFor(f)) {
                    String sha = buildNow == null ? null : sumOf(buildNow, f);
                    boolean ok;
                    synchronized (verified) { ok = verified.contains(f); }
                    // Only files that have a sha and are not yet verified in this process are
                    // hashed.
                    if (file.isFile() && sha != null && !ok) {
                        if (sha.equalsIgnoreCase(Net.sha256(file))) {
                            synchronized (verified) { verified.add(f); }
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                    if (!file.isFile()) {
                        HttpURLConnection c = Net.open(server + "/static/" + f, 30000, null);
                        try {
                            // A non-200 reply is not cached, and the webview retries over the
                            // network.
                            if (c.getResponseCode() != 200) return null;
                            // The thread id makes the temporary name unique if two threads
                            // download the same name.
                            File part = new File(staticDir, f + "." + Thread.currentThread().getId() + ".part");
                            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                                Net.copy(in, out);
                            }
                            long declared = c.getContentLengthLong();
                            // The file is discarded when the length differs from Content-Length,
                            // the sha differs, or the rename fails.
                            if ((declared >= 0 && part.length() != declared)
                                    || (sha != null && !sha.equalsIgnoreCase(Net.sha256(part)))
                                    || !part.renameTo(file)) {
                                //noinspection ResultOfMethodCallIgnored
                                part.delete();
                                return null;
                            }
                            if (sha != null) {
                                synchronized (verified) { verified.add(f); }
                            }
                        } finally {
                            c.disconnect();
                        }
                    }
                }
                // A file fetched on demand is added to the build's list so prune keeps it.
                noteUsed(buildNow, f);
                Map<String, String> h = new HashMap<>();
                // Safe because files are tied to a build and replaced only under a new name or
                // after a sha check.
                h.put("Cache-Control", "public, max-age=31536000, immutable");
                h.put("X-Content-Type-Options", "nosniff");
                String mime = mime(f);
                return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null,
                        200, "OK", h, new FileInputStream(file));
            } catch (IOException e) {
                // An I/O error falls back to the network rather than returning a broken response.
                return null;
            }
        }

        // From here on it is the HTML: the server is checked again at most
        // every RECHECK_MS, and on failure the cached page keeps being served.
        if (System.currentTimeMillis() - checkedAt > RECHECK_MS) prepare();
        String b = build;
        if (b == null) return null;
        String html = Net.readText(new File(indexDir, b + ".html"));
        if (html == null) return null;
        // The boot script is added on every load, so changes to safe mode or graphics take effect
        // on reload.
        byte[] body = withBoot(html).getBytes(StandardCharsets.UTF_8);
        Map<String, String> h = new HashMap<>();
        // no-store keeps the webview from caching a page that carries per-load state.
        h.put("Cache-Control", "no-store");
        h.put("X-Content-Type-Options", "nosniff");
        h.put("Referrer-Policy", "no-referrer");
        return new WebResourceResponse("text/html", "utf-8", 200, "OK", h, new ByteArrayInputStream(body));
    }

    static String mime(String path) {
        path = path.toLowerCase();
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    void setSafeMode(String json) {
        // Only braces, quotes, letters, digits and _:,.- are allowed, so the value cannot close
        // the script.
        if (json != null && json.matches("^\\{[\"a-zA-Z0-9_:,.-]*\\}$")) safeMode = json;
    }

    /** The next page load defaults to low graphics and drops the saved graphics settings. */
    void lowerGraphics() {
        // Takes effect on the next withBoot.
        graphicsDefault = "low";
        resetGraphics = true;
    }

    /**
     * Injects the boot script right after <head>, before the game's own
     * scripts load.
     */
    String withBoot(String html) {
        boolean reset = resetGraphics;
        // The saved settings are cleared on one load only.
        resetGraphics = false;
        String boot = "<script>(function(){try{"
                + (reset ? "localStorage.removeItem('driftgirls.prefs.GraphicsSettings');" : "")
                + "localStorage.setItem('driftgirls.prefs.GraphicsDefault','" + graphicsDefault + "');"
                + "}catch(e){}"
                + "var A=window.DGAndroid;if(A){"
                + "window.driftGirlsDesktop={openExternal:function(u){A.openExternal(String(u));}};"
                + "window.driftGirlsAndroid={version:'" + BuildInfo.VERSION_NAME + "',versionCode:" + BuildInfo.VERSION_CODE + ",safeMode:" + safeMode + "};"
                // If the bridge's safe area cannot be parsed the page keeps its
                // CSS fallback.
                + "try{window.__dgSafeArea=JSON.parse(A.safeArea());}catch(e){}"
                // Language: the saved country code is passed on to the bridge.
                + "try{var c=localStorage.getItem('driftgirls.prefs.COUNTRY_CODE');if(c!==null)A.setLanguage(String(c));}catch(e){}"
                + "}})();</script>";
        int i = html.indexOf("<head>");
        // A page with no plain <head> tag still gets the script, in front of everything.
        if (i < 0) return boot + html;
        i += "<head>".length();
        return html.substring(0, i) + boot + html.substring(i);
    }
}
