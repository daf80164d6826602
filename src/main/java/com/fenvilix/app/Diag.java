package com.fenvilix.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Diagnostic history: a local rolling log of notable app events, kept in a
// JSON file and uploaded by send().
//
// Every event carries uptime and current memory, not just a wall-clock time.
//
// All access to the file goes through the lock: events can be produced from
// different threads.
final class Diag {
    private static final String TAG = "DriftGirls";

    private static final int MAX_EVENTS = 60;

    private final Context ctx;
    private final File file;
    private final SharedPreferences prefs;
    private static final Object LOCK = new Object();

    private static Diag instance;
    private final long startedAt = SystemClock.elapsedRealtime();

    // State left behind by the previous run.
    private final long prevRunStart;
    private final String prevWhere;
    private final long prevWhereAt;
    private final boolean prevForeground;
    private final long prevJavaCrashAt;

    private Diag(Context c) {
        ctx = c;
        file = new File(new File(c.getFilesDir(), "diag"), "events.json");
        prefs = c.getSharedPreferences("diag", Context.MODE_PRIVATE);
        prevRunStart = prefs.getLong("runStart", 0L);
        prevWhere = prefs.getString("where", "");
        prevWhereAt = prefs.getLong("whereAt", 0L);
        prevForeground = prefs.getBoolean("foreground", false);
        prevJavaCrashAt = prefs.getLong("javaCrashAt", 0L);
        prefs.edit()
                .putLong("runStart", System.currentTimeMillis())
                .remove("where")          // where we were belongs to the previous run
                .remove("whereAt")
                .putBoolean("foreground", false)
                .commit();
    }

    static synchronized Diag get(Context c) {
        if (instance == null) instance = new Diag(c.getApplicationContext());
        return instance;
    }

    void markForeground(boolean up) {
        SharedPreferences.Editor e = prefs.edit().putBoolean("foreground", up);
        if (up) e.commit(); else e.apply();
    }

    // Stores a short breadcrumb: where the app currently is, or the GPU name.
    void note(String key, String value) {
        String v = String.valueOf(value).replaceAll("[\\u0000-\\u001f]", " ").trim();
        if (v.length() > 120) v = v.substring(0, 120);
        if ("where".equals(key)) {
            prefs.edit().putString("where", v).putLong("whereAt", System.currentTimeMillis()).apply();
        } else if ("gpu".equals(key) && !v.equals(prefs.getString("gpu", ""))) {
            prefs.edit().putString("gpu", v).apply();
        }
    }

    void installCrashHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
    }

    // Last-resort recorder: write first, then hand the crash on to the previous
    // handler. It records the thrown and the root exception class and the top
    // 12 frames of the stack.
    private final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashHandler(Thread.UncaughtExceptionHandler next) { this.next = next; }

        @Override public void uncaughtException(Thread t, Throwable ex) {
            try {
                // Java-level throw within this run: an unclean-death diagnosis
                // afterwards would be false.
                prefs.edit().putLong("javaCrashAt", System.currentTimeMillis()).commit();
                Throwable root = ex;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                JSONArray frames = new JSONArray();
                StackTraceElement[] st = ex.getStackTrace();
                for (int i = 0; i < st.length && i < 12; i++) frames.put(st[i].toString());
                record(event("java_crash")
                        .put("exception", ex.getClass().getName()
                                + (root != ex ? " < " + root.getClass().getName() : ""))
                        .put("message", String.valueOf(ex.getMessage()))
                        .put("thread", t.getName())
                        .put("stack", frames));
            } catch (Throwable ignored) {
            }
            if (next != null) next.uncaughtException(t, ex);
        }
    }

    JSONObject event(String type) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", System.currentTimeMillis()).put("type", type)
                    .put("appVersion", BuildInfo.VERSION_NAME)
                    .put("uptime", (SystemClock.elapsedRealtime() - startedAt) / 1000);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            o.put("availMb", mem.availMem / (1024 * 1024))
                    .put("lowMemory", mem.lowMemory);
        } catch (Exception ignored) {
        }
        return o;
    }

    void record(JSONObject e) {
        Log.i(TAG, "diag: " + e);
        synchronized (LOCK) {
            try {
                JSONArray a = read();
                a.put(e);
                JSONArray keep = new JSONArray();
                for (int i = Math.max(0, a.length() - MAX_EVENTS); i < a.length(); i++) {
                    keep.put(a.get(i));
                }
                Net.writeAtomic(file, keep.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                Log.w(TAG, "diag: not kept", ex);
            }
        }
    }

    private JSONArray read() {
        String s = file.exists() ? Net.readText(file) : null;
        if (s == null || s.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(s);
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    int pending() {
        synchronized (LOCK) {
            return read().length();
        }
    }

    // ---- The OS already knows why processes died. ---------------------------
    //
    // Records the process exits the OS reported since the last check, and
    // returns the timestamps of recent native crashes of non-renderer processes
    // at perceptible importance or above that were not returned before.
    List<Long> noteExitReasons() {
        List<Long> previousForegroundCrashes = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 30) {
            // Without exit reasons, a previous run that was in the foreground
            // and ended without a Java crash is reported as an unclean exit.
            if (prevForeground && prevRunStart > 0 && prevJavaCrashAt < prevRunStart) {
                long endedAt = Math.max(prevRunStart, prevWhereAt);
                JSONObject d = event("process_exit");
                try {
                    d.put("t", endedAt).put("reason", "unclean_foreground").put("process", "main");
                    lastRun(d, endedAt);
                } catch (JSONException ignored) {
                }
                d.remove("availMb");
                d.remove("lowMemory");
                d.remove("uptime");
                record(d);
                previousForegroundCrashes.add(endedAt);
            }
            return previousForegroundCrashes;
        }
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> all = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 10);
            long seen = prefs.getLong("exitSeen", 0);
            long guardSeen = prefs.getLong("guardSeen", 0);
            long totalKb = 0;
            try {
                ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(m);
                totalKb = m.totalMem / 1024;
            } catch (Exception ignored) {
            }
            long now = System.currentTimeMillis();
            long newest = seen;
            long newestGuard = guardSeen;
            for (int i = all.size() - 1; i >= 0; i--) {
                ApplicationExitInfo x = all.get(i);
                int reason = x.getReason();
                String process = processKind(x.getProcessName());
                boolean nativeCrash = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_SIGNALED && crashSignal(x.getStatus());
                if (nativeCrash && !"renderer".equals(process)
                        && x.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                        && x.getTimestamp() > guardSeen && now - x.getTimestamp() < CrashGuard.SAFE_MS) {
                    previousForegroundCrashes.add(x.getTimestamp());
                }
                newestGuard = Math.max(newestGuard, x.getTimestamp());
                if (x.getTimestamp() <= seen) continue;
                newest = Math.max(newest, x.getTimestamp());
                if (reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED) {
                    // Routine exits are not recorded.
                    continue;
                }
                String detail = x.getDescription();
                // Isolated processes the system no longer needs are not worth recording.
                if (reason == ApplicationExitInfo.REASON_OTHER && detail != null
                        && detail.toLowerCase(Locale.ROOT).contains("isolated not needed")) continue;
                JSONObject d = event("process_exit")
                        .put("t", x.getTimestamp())
                        .put("reason", exitReason(reason))
                        .put("status", x.getStatus())
                        .put("importance", x.getImportance())
                        .put("process", process)
                        .put("pid", x.getPid());
                // These may be reported in bytes rather than KiB; memory()
                // detects that against the device's total memory.
                memory(d, "pssKb", x.getPss(), totalKb);
                memory(d, "rssKb", x.getRss(), totalKb);
                if (detail != null) d.put("description", detail);
                // A renderer's exit is not attributed to the previous run.
                if (!"renderer".equals(process)) lastRun(d, x.getTimestamp());
                trace(x, reason, d);
                d.remove("availMb");
                d.remove("lowMemory");
                d.remove("uptime");
                record(d);
            }
            SharedPreferences.Editor e = prefs.edit();
            if (newest > seen) e.putLong("exitSeen", newest);
            if (newestGuard > guardSeen) e.putLong("guardSeen", newestGuard);
            e.apply();
        } catch (Exception ex) {
            Log.w(TAG, "diag: exit reasons", ex);
        }
        return previousForegroundCrashes;
    }

    private String processKind(String raw) {
        if (raw == null || raw.isEmpty()) return "unknown";
        if (raw.equals(ctx.getPackageName())) return "main";
        if (raw.contains("sandboxed_process") || raw.contains("privileged_process")
                || raw.contains("webview")) return "renderer";
        return raw.length() > 80 ? raw.substring(0, 80) : raw;
    }

    static void memory(JSONObject d, String key, long value, long totalKb)
            throws JSONException {
        // Unknown values are stored as 0.
        if (value <= 0) {
            d.put(key, 0);
            return;
        }
        // More than twice the device's memory can only be bytes: convert to KiB.
        if (totalKb > 0 && value > totalKb * 2) {
            d.put(key, value / 1024).put(key.replace("Kb", "Unit"), "bytes");
        } else {
            d.put(key, value);
        }
    }

    // Adds how long the previous run lasted before the exit, and where it last
    // was, when the exit falls within that run.
    private void lastRun(JSONObject d, long exitedAt) throws JSONException {
        if (prevRunStart > 0 && exitedAt >= prevRunStart) {
            d.put("runS", (exitedAt - prevRunStart) / 1000);
            if (prevWhere != null && !prevWhere.isEmpty() && prevWhereAt >= prevRunStart) {
                d.put("lastWhere", prevWhere)
                        .put("lastWhereAgoS", Math.max(0, exitedAt - prevWhereAt) / 1000);
            }
        }
    }

    // ANR, and native crashes from Android 12 on, expose the dying process's
    // own trace. For a native crash the parsed tombstone fields are copied;
    // for an ANR only the frames.
    private void trace(ApplicationExitInfo x, int reason, JSONObject d) {
        boolean nativeTrace = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                && Build.VERSION.SDK_INT >= 31;
        if (!nativeTrace && reason != ApplicationExitInfo.REASON_ANR) return;
        try {
            InputStream in = x.getTraceInputStream();
            if (in == null) return;
            byte[] raw = Tombstone.read(in, nativeTrace ? Tombstone.MAX_BYTES : 262144);
            if (nativeTrace) {
                JSONObject t = Tombstone.parse(raw);
                if (t == null) return;
                for (String k : new String[] {"signal", "faultAddr", "abort", "cause", "crashThread"}) {
                    if (t.has(k)) d.put(k, t.getString(k));
                }
                if (t.has("frames")) d.put("frames", t.getJSONArray("frames"));
                return;
            }
            JSONArray frames = Tombstone.anrFrames(raw);
            if (frames.length() > 0) d.put("frames", frames);
        } catch (Exception ex) {
            Log.w(TAG, "diag: trace", ex);
        }
    }

    static String exitReason(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            default: return "unknown_" + r;
        }
    }

    JSONObject device() {
        JSONObject d = new JSONObject();
        try {
            d.put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("webview", webViewVersion(ctx))
                    .put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            String gpu = prefs.getString("gpu", "");
            if (!gpu.isEmpty()) d.put("gpu", gpu);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mem);
            d.put("totalMb", mem.totalMem / (1024 * 1024))
                    .put("memoryClassMb", am.getMemoryClass())
                    .put("largeMemoryClassMb", am.getLargeMemoryClass())
                    .put("lowRam", am.isLowRamDevice());
        } catch (Exception ignored) {
        }
        return d;
    }

    static String webViewVersion(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageInfo i = WebView.getCurrentWebViewPackage();
                if (i != null) return i.versionName;
            }
            // Fallback: the Chrome version in the default user agent.
            Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(WebSettings.getDefaultUserAgent(c));
            if (m.find()) return m.group(1);
        } catch (Exception ignored) {
        }
        return "";
    }

    // POST /android/diag on a background thread; one upload at a time.
    private volatile boolean sending;

    void send(String apiBase, long loginId) {
        if (sending) return;
        sending = true;
        new Thread(() -> {
            try {
                JSONArray events;
                synchronized (LOCK) {
                    events = read();
                }
                if (events.length() == 0) return;
                JSONObject body = new JSONObject()
                        .put("app", new JSONObject().put("version", BuildInfo.VERSION_NAME)
                                .put("code", BuildInfo.VERSION_CODE))
                        .put("device", device())
                        .put("events", events);
                if (loginId > 0) body.put("account", loginId);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                if (data.length > 60 * 1024) {
                    // Too large: send only the newer half of the events.
                    JSONArray half = new JSONArray();
                    for (int i = events.length() / 2; i < events.length(); i++) half.put(events.get(i));
                    body.put("events", half);
                    data = body.toString().getBytes(StandardCharsets.UTF_8);
                }
                final int sent = body.getJSONArray("events").length();
                HttpURLConnection c = Net.open(apiBase + "/android/diag", 15000, null);
                try {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(data);
                    }
                    int http = c.getResponseCode();
                    Log.i(TAG, "diag: " + sent + " event(s) sent, HTTP " + http);
                    // 400/413: the payload was rejected and would be again; drop it too.
                    if (http == 200 || http == 400 || http == 413) forget(events);
                } finally {
                    c.disconnect();
                }
            } catch (Exception ex) {
                Log.w(TAG, "diag: not sent (" + ex.getMessage() + ")");
            } finally {
                sending = false;
            }
        }, "dg-diag").start();
    }

    // Only events dropped from the front are forgotten: anything recorded
    // while the upload was in flight stays. Trimming may have shifted the
    // sent events, so they end where the last of them stands now.
    private void forget(JSONArray sent) {
        synchronized (LOCK) {
            try {
                JSONArray a = read();
                String last = sent.get(sent.length() - 1).toString();
                int from = 0;
                for (int i = Math.min(sent.length(), a.length()) - 1; i >= 0 && from == 0; i--) {
                    if (a.get(i).toString().equals(last)) from = i + 1;
                }
                JSONArray keep = new JSONArray();
                for (int i = from; i < a.length(); i++) keep.put(a.get(i));
                Net.writeAtomic(file, keep.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                Log.w(TAG, "diag: forget", ex);
            }
        }
    }

    static boolean crashSignal(int status) {
        return status == OsConstants.SIGILL || status == OsConstants.SIGTRAP || status == OsConstants.SIGABRT
                || status == OsConstants.SIGBUS || status == OsConstants.SIGFPE
                || status == OsConstants.SIGSEGV;
    }

}
