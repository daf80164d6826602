package com.fenvilix.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download packs: sets of game files the page wants kept on the phone and
 * served without the network. files/packs/<id>.json keeps a pack's list,
 * files/packs/<id>/ its files, each written only once its size and sha256 match.
 */
final class PackStore {
    private static final String TAG = "DriftGirls";
    // As ClientCache's static names; "." and ".." would leave the pack's folder.
    private static final Pattern NAME = Pattern.compile("^(?!\\.\\.?$)[A-Za-z0-9._-]{1,160}$");
    private static final Pattern SUM = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final Pattern PATH = Pattern.compile("^/packs/([^/]+)/([^/]+)$");

    private final String server;
    private final File dir;
    // id -> its files [{"name", "sha256", "size"}], in the order they were synced.
    private final Map<String, JSONArray> packs = new LinkedHashMap<>();
    private final Map<String, String> failed = new HashMap<>();
    private Thread worker;
    private String active;
    private boolean paused;

    PackStore(Context ctx, String server) {
        this.server = server;
        dir = new File(ctx.getFilesDir(), "packs");
        // The lists kept by an earlier start.
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                String id = n.endsWith(".json") ? n.substring(0, n.length() - 5) : "";
                String list = Net.readText(new File(dir, n));
                try {
                    if (NAME.matcher(id).matches() && list != null) {
                        packs.put(id, new JSONArray(list));
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "packs: list " + n + " unreadable");
                }
            }
        }
    }

    /** Keeps the packs of the page's manifest and downloads what is missing. */
    String sync(String manifest) {
        JSONArray listed;
        try {
            listed = new JSONObject(String.valueOf(manifest)).getJSONArray("packs");
        } catch (JSONException e) {
            return status("the manifest is unreadable: " + e.getMessage());
        }
        synchronized (this) {
            for (int i = 0; i < listed.length(); i++) {
                JSONObject p = listed.optJSONObject(i);
                String id = p == null ? "" : p.optString("id");
                JSONArray in = p == null ? null : p.optJSONArray("files");
                if (!NAME.matcher(id).matches() || in == null) continue;
                JSONArray files = new JSONArray();
                for (int j = 0; j < in.length(); j++) {
                    JSONObject f = in.optJSONObject(j);
                    if (f != null && NAME.matcher(f.optString("name")).matches()
                            && SUM.matcher(f.optString("sha256")).matches()
                            && f.optLong("size", -1) >= 0) {
                        files.put(f);
                    }
                }
                try {
                    Net.writeAtomic(new File(dir, id + ".json"),
                            files.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.w(TAG, "packs: list of " + id + " not kept", e);
                }
                packs.put(id, files);
                failed.remove(id);
            }
            paused = false;
            if (worker == null) {
                worker = new Thread(this::download, "dg-packs");
                worker.start();
            }
        }
        return status();
    }

    String status() {
        return status(null);
    }

    private synchronized String status(String error) {
        JSONObject out = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONArray> p : packs.entrySet()) {
                String id = p.getKey();
                JSONArray files = p.getValue();
                int ready = 0;
                long bytes = 0;
                long total = 0;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    total += f.getLong("size");
                    File file = new File(new File(dir, id), f.getString("name"));
                    if (file.isFile()) {
                        ready++;
                        bytes += file.length();
                    }
                }
                JSONObject o = new JSONObject().put("id", id).put("files", files.length())
                        .put("ready", ready).put("bytes", bytes).put("total", total);
                if (ready == files.length()) {
                    o.put("state", "ready");
                } else if (failed.containsKey(id)) {
                    o.put("state", "failed").put("error", failed.get(id));
                } else if (paused) {
                    o.put("state", "paused");
                } else {
                    o.put("state", id.equals(active) ? "downloading" : "waiting");
                }
                list.put(o);
            }
            out.put("running", worker != null && !paused).put("packs", list);
            if (error != null) out.put("error", error);
        } catch (JSONException e) {
            Log.w(TAG, "packs: status", e);
        }
        return out.toString();
    }

    /** The download stops after the file in flight. */
    synchronized void pause() {
        paused = true;
    }

    synchronized void drop(String id) {
        if (packs.remove(id) == null) return;
        failed.remove(id);
        File files = new File(dir, id);
        String[] names = files.list();
        if (names != null) {
            for (String n : names) {
                //noinspection ResultOfMethodCallIgnored
                new File(files, n).delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        files.delete();
        //noinspection ResultOfMethodCallIgnored
        new File(dir, id + ".json").delete();
    }

    /** The worker: one file at a time, packs in order, until none is missing. */
    private void download() {
        while (true) {
            String id = null;
            JSONObject file = null;
            synchronized (this) {
                if (!paused) {
                    for (Map.Entry<String, JSONArray> p : packs.entrySet()) {
                        if (failed.containsKey(p.getKey())) continue;
                        file = missing(p.getKey(), p.getValue());
                        if (file != null) {
                            id = p.getKey();
                            break;
                        }
                    }
                }
                active = id;
                if (file == null) {
                    worker = null;
                    return;
                }
            }
            String name = file.optString("name");
            long size = file.optLong("size");
            String error;
            try {
                byte[] data = Net.getBytes(server + "/packs/" + id + "/" + name, 30000,
                        size, null);
                error = data.length != size ? "wrong size: " + name
                        : !Net.sha256(data).equalsIgnoreCase(file.optString("sha256"))
                                ? "wrong sha256: " + name : null;
                synchronized (this) {
                    // A pack dropped meanwhile keeps nothing.
                    if (error == null && packs.containsKey(id)) {
                        Net.writeAtomic(new File(new File(dir, id), name), data);
                    }
                }
            } catch (IOException e) {
                error = e.getMessage();
            }
            if (error != null) {
                Log.w(TAG, "packs: " + id + " failed: " + error);
                synchronized (this) {
                    if (packs.containsKey(id)) failed.put(id, error);
                }
            }
        }
    }

    private JSONObject missing(String id, JSONArray files) {
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (!new File(new File(dir, id), f.optString("name")).isFile()) return f;
        }
        return null;
    }

    /** A pack file on disk answers a GET on the game server; anything else goes on. */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri u = request.getUrl();
        if (!"GET".equalsIgnoreCase(request.getMethod())
                || !server.equalsIgnoreCase(u.getScheme() + "://" + u.getAuthority())) {
            return null;
        }
        Matcher m = PATH.matcher(String.valueOf(u.getPath()));
        if (!m.matches() || !NAME.matcher(m.group(1)).matches()
                || !NAME.matcher(m.group(2)).matches()) {
            return null;
        }
        File file = new File(new File(dir, m.group(1)), m.group(2));
        synchronized (this) {
            if (!packs.containsKey(m.group(1)) || !file.isFile()) return null;
        }
        try {
            Map<String, String> h = new HashMap<>();
            h.put("Cache-Control", "public, max-age=31536000, immutable");
            h.put("X-Content-Type-Options", "nosniff");
            String mime = ClientCache.mime(m.group(2));
            return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null,
                    200, "OK", h, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
