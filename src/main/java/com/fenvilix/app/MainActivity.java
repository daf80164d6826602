package com.fenvilix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single-activity shell: one WebView running the online client, the native
 * overlay screens on top, the back gesture bound to the game, and the
 * navigation locked to the game server.
 */
public final class MainActivity extends Activity implements ShellOverlay.Listener {
    private static final String TAG = "DriftGirls";
    private static final String SERVER = "https://play.racing.example";
    // Delay before pending breadcrumbs are sent once the game is shown.
    private static final long DIAG_SEND_DELAY_MS = 15000L;
    static final long RECOVERY_WINDOW_MS = 10 * 60 * 1000L;
    static final int RECOVERY_LIMIT = 3;

    // Ids of the overlay screens this activity answers for.
    private static final String ID_COMPAT = "compat";
    private static final String ID_BOOT_ERROR = "boot-error";
    private static final String ID_OFFLINE = "offline";
    private static final String ID_RENDERER_LOOP = "renderer-loop";
    private static final String ID_NOTICE = "notice";

    private static volatile WeakReference<MainActivity> running =
            new WeakReference<>(null);

    /** The live activity, or null when it is finishing or destroyed. */
    static MainActivity running() {
        // When the activity is finishing or destroyed, null is returned even though the reference
        // still holds it.
        MainActivity a = running.get();
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private ClientCache client;
    private PackStore packs;
    private ShellUpdater updater;
    private Diag diag;
    private CrashGuard guard;
    private SharedPreferences prefs;

    private FrameLayout root;
    private ShellOverlay overlay;
    private WebView web;

    private boolean resumed;
    private boolean pageShown;
    // When the page dies in the background we do not reload at once: we wait
    // until the activity is resumed again.
    private boolean pendingRecovery;
    private boolean recoveryScheduled;
    // True when the process was gone while the screen was visible.
    private boolean goneInFront;
    private boolean offlineStart;
    private boolean recoveredNotice;
    private boolean safeNoticeDone;
    private String safeNotice;
    private boolean diagSent;
    // Memory warnings: what was reported and when, to avoid repeating it.
    private int lastTrimLevel = -1;
    private long lastTrimAt;

    private String safeArea = "{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}";
    private final Runnable sendDiagLater = this::sendDiag;

    // A page that stopped answering but did not die: after
    // UNRESPONSIVE_GRACE_MS without an answer the shell ends its process
    // itself (or replaces the WebView if there is no process to end). While
    // the activity is not resumed the check is postponed.
    static final long UNRESPONSIVE_GRACE_MS = 20_000L;

    private final class Unresponsive extends WebViewRenderProcessClient {
        private WebViewRenderProcess hung;
        private WebView hungView;
        private long since;
        private final Runnable check = this::check;

        @Override
        public void onRenderProcessUnresponsive(WebView view,
                WebViewRenderProcess renderer) {
            if (view != web) {
                return;
            }
            hung = renderer;
            hungView = view;
            // Repeated unresponsive reports keep the first timestamp and the single posted check.
            // hung and hungView are still refreshed to the latest renderer.
            if (since != 0) {
                return; // it was already being watched
            }
            since = SystemClock.elapsedRealtime();
            Log.w(TAG, "the page does not answer");
            ui.postDelayed(check, UNRESPONSIVE_GRACE_MS);
        }

        @Override
        public void onRenderProcessResponsive(WebView view,
                WebViewRenderProcess renderer) {
            if (since != 0) {
                long stopped = (SystemClock.elapsedRealtime() - since) / 1000;
                Log.i(TAG, "the page answers again after " + stopped + " s");
            }
            since = 0;
            hung = null;
            hungView = null;
            ui.removeCallbacks(check);
        }

        private void check() {
            // This check is stale if the page answered again, or if the WebView was replaced since
            // the hang was reported.
            if (since == 0 || hungView != web || web == null) {
                return;
            }
            long stopped = (SystemClock.elapsedRealtime() - since) / 1000;
            if (!resumed) {
                // The game is not in front: check again later.
                ui.postDelayed(check, UNRESPONSIVE_GRACE_MS);
                return;
            }
            WebViewRenderProcess victim = hung;
            since = 0;
            hung = null;
            hungView = null;
            // terminate() can return false, for example when the renderer is shared or already
            // gone. In that case the view is dropped and recovered like a dead renderer.
            boolean terminated = victim != null && victim.terminate();
            record(diag.event("renderer_unresponsive"),
                    "seconds", stopped,
                    "action", terminated ? "terminate" : "recreate");
            Log.w(TAG, "the page did not answer for " + stopped + " s: "
                    + (terminated ? "its process is ended" : "a new WebView"));
            // When the process is ended, onRenderProcessGone follows and starts the recovery
            // itself.
            if (!terminated) {
                WebView stuck = web;
                web = null;
                destroyWebView(stuck);
                rendererGone("game", false, -1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        running = new WeakReference<>(this);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = w.getAttributes();
            // From API 30 the window extends into cutouts on every edge. On 28 and 29 it extends
            // only along the short edges.
            attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(attributes);
        }

        diag = Diag.get(this);
        diag.installCrashHandler();
        prefs = getSharedPreferences("shell", MODE_PRIVATE);
        guard = new CrashGuard(prefs);
        client = new ClientCache(this, SERVER, graphicsDefault());
        packs = new PackStore(this, SERVER);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        web = new WebView(this);
        setupWebView(web);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay = new ShellOverlay(this, root, this);
        overlay.setLanguage(prefs.getString("language", "1"));
        updater = new ShellUpdater(this, SERVER, overlay);
        setContentView(root);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            onInsets(insets);
            return insets;
        });
        immersive();

        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        boot();
    }

    /**
     * Low when the low-graphics option is in force, on low-RAM devices, or
     * below about 3.5 GB of memory. Medium otherwise.
     */
    private String graphicsDefault() {
        if (prefs.getBoolean("graphicsLow", false)) {
            return "low";
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 3,500 MiB is 3,670,016,000 bytes. Devices reporting less than that, or flagged as
        // low-RAM, default to low graphics.
        return am.isLowRamDevice() || mi.totalMem < 3_500L * 1024 * 1024
                ? "low" : "medium";
    }

    private void boot() {
        overlay.show(ShellOverlay.screen("loading", "boot"));
        // The exit-reason scan and client.prepare do disk or network work, so they run on their
        // own thread. The result is applied on the UI thread only if the activity and view still
        // exist.
        new Thread(() -> {
            guard.noted(diag.noteExitReasons());
            String fatal = client.prepare(); // off the main thread
            runOnUiThread(() -> {
                if (web == null || isDestroyed()) {
                    return;
                }
                if (fatal != null) {
                    Log.w(TAG, "start: " + fatal);
                    bootError();
                    return;
                }
                long now = System.currentTimeMillis();
                // The compatibility question replaces the page load. startPage runs only after the
                // player answers it in onShellAction.
                if (guard.shouldAsk(now)) {
                    record(diag.event("safe_mode"),
                            "level", guard.level(now),
                            "recent", guard.within(now, CrashGuard.RECENT_MS),
                            "choice", "asked");
                    overlay.show(ShellOverlay.screen("popup",
                            ID_COMPAT,
                            "icon", "alert",
                            "message", "The game closed by itself several "
                                    + "times on this phone (its graphics "
                                    + "driver).\nCompatibility mode lowers the "
                                    + "resolution and the heaviest effects "
                                    + "to keep it running. You can switch it "
                                    + "off in Options > Graphics.",
                            // Accepting compatibility mode: the alternative
                            // keeps it off.
                            "ok", "Compatibility mode",
                            "cancel", "Not now",
                            "backdrop", "loading"));
                    return;
                }
                startPage();
            });
        }, "dg-boot").start();
    }

    private void startPage() {
        if (web == null || isDestroyed()) {
            return;
        }
        // The safe-mode level climbs with detected crashes and is passed to
        // the client for this launch.
        long now = System.currentTimeMillis();
        int level = guard.level(now);
        client.setSafeMode(guard.state(now).toString());
        // The safe-start notice is prepared at most once per activity, and only when this start
        // detected new crashes. It is shown when the page first becomes visible.
        if (guard.newThisStart() > 0 && !safeNoticeDone) {
            safeNoticeDone = true;
            record(diag.event("safe_mode"),
                    "level", level,
                    "recent", guard.within(now, CrashGuard.RECENT_MS),
                    "choice", level >= 2 ? "compat" : "safe_graphics");
            safeNotice = level >= 2
                    ? "The game closed unexpectedly last time. Compatibility "
                            + "mode is on (Options > Graphics)."
                    : "The game closed unexpectedly last time: it now starts "
                            + "with safe graphics (Low). You can change them "
                            + "in Options > Graphics.";
        }
        // The offline state is read after prepare, so the offline notice reflects this boot.
        offlineStart = client.offline;
        pageShown = false;
        web.loadUrl(SERVER + "/");
        updater.check();
    }

    private void bootError() {
        overlay.show(ShellOverlay.screen("popup", ID_BOOT_ERROR,
                "icon", "alert",
                "message", "@notice_popup_network_error",
                "ok", "@notice_popup_network_reconnect",
                "cancel", "@notice_popup_network_quit",
                "backdrop", "loading"));
    }

    // --- The overlay's answers ----------------------------------------

    @Override
    public void onShellAction(String view, String action) {
        switch (view) {
            case ID_COMPAT:
                boolean accepted = "ok".equals(action);
                // This launch is already protected by the question
                // itself; the memory is what will change the next ones.
                long now = System.currentTimeMillis();
                guard.asked(accepted, now);
                record(diag.event("safe_mode"),
                        "level", guard.level(now),
                        "recent", guard.within(now, CrashGuard.RECENT_MS),
                        "choice", accepted ? "compat_accepted" : "compat_declined");
                overlay.show(ShellOverlay.screen("loading",
                        "boot"));
                startPage();
                break;
            case ID_BOOT_ERROR:
                // Reconnect reruns the whole boot, including the crash check. Quit closes the
                // shell.
                if ("ok".equals(action)) boot(); else finish();
                break;
            case ID_OFFLINE:
            case ID_NOTICE:
                // A notice is hidden only if it is still the one in front, so a later screen is
                // not closed by accident.
                if (overlay.currentId().equals(view)) overlay.hide();
                break;
            case ID_RENDERER_LOOP:
                if ("ok".equals(action)) {
                    // 'Low graphics' must apply from now on, reloading again
                    // included.
                    prefs.edit().putBoolean("graphicsLow", true).apply();
                    client.lowerGraphics();
                }
                recordRecovery("ok".equals(action)
                        ? "retry_low_graphics" : "retry");
                recoveredNotice = true; // the game does say that it restarted
                boot();
                break;
            default:
                if (view.startsWith("update")) {
                    updater.onAction(view, action);
                }
                break;
        }
    }

    /**
     * A short passing note. Skipped while an overlay screen other than a
     * notice is showing; an earlier notice is replaced.
     */
    void notice(String message, double seconds) {
        if (overlay.showing()
                && !"notice".equals(
                        overlay.current().optString("screen"))) {
            return;
        }
        overlay.show(ShellOverlay.screen("notice", ID_NOTICE,
                "message", message, "duration", seconds));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(WebView view) {
        WebView.setWebContentsDebuggingEnabled(BuildInfo.WEBVIEW_DEBUG);
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // No 'file://' or content access.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // App traffic is HTTPS only.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        // The client adjusts to the phone with its own viewport metatag.
        s.setTextZoom(100);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        // Marks the requests as coming from the installed app.
        s.setUserAgentString(s.getUserAgentString()
                + " FenviLix/" + BuildInfo.VERSION_NAME + " (Android app)");

        view.setBackgroundColor(0xFF000000);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        // Only from API 29: watches for a page that stops answering.
        if (Build.VERSION.SDK_INT >= 29) {
            view.setWebViewRenderProcessClient(getMainExecutor(), new Unresponsive());
        }

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);

        view.addJavascriptInterface(new Bridge(), "DGAndroid");
        view.setWebViewClient(new ShellClient());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // No browser permission is granted (no camera,
                // location or microphone).
                request.deny();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage console) {
                // Console output is discarded.
                return true;
            }
        });

        // Service workers share a single process-wide controller, so these settings apply to every
        // WebView. Their requests pass through the same pack and cache interception.
        ServiceWorkerController swc = ServiceWorkerController.getInstance();
        swc.getServiceWorkerWebSettings().setAllowContentAccess(false);
        swc.getServiceWorkerWebSettings().setAllowFileAccess(false);
        swc.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebResourceRequest request) {
                return intercept(request);
            }
        });
    }

    private WebResourceResponse intercept(WebResourceRequest request) {
        try {
            // The local packs first, then the client cache.
            WebResourceResponse local = packs.intercept(request);
            if (local != null) {
                return local;
            }
            return client.intercept(request);
        } catch (RuntimeException error) {
            Log.w(TAG, "intercept failed: " + request.getUrl(), error);
            return null; // let the network answer; never fail the load
        }
    }

    // --- The WebView breaking down -------------------------------------

    /** The native screen in front broke down: same cure as the game's. */
    @Override
    public void onShellRendererGone(boolean crashed, int rendererPriority) {
        rendererGone("overlay", crashed, rendererPriority);
    }

    private void rendererGone(String page, boolean crashed, int rendererPriority) {
        // The game view and the overlay can both report a death for the same incident. Only the
        // first report schedules a recovery until recover() clears this flag.
        if (recoveryScheduled) {
            return;
        }
        recoveryScheduled = true;
        // resumed is read now, while it still describes the moment of death. recover() may run
        // after a pause or a resume has changed it.
        goneInFront = resumed; // captured before anything else changes it
        record(diag.event("renderer_gone"),
                "crash", crashed,
                "priority", priorityName(rendererPriority),
                "foreground", resumed,
                "view", page,
                "pageShown", pageShown);
        // Posted: the call that reported the death is still on the stack.
        // When not in front, 'recover' waits for the next resume before
        // reloading.
        ui.post(this::recover);
    }

    /** Detaches and destroys a WebView; failures are only logged. */
    private void destroyWebView(WebView dead) {
        if (dead == null) {
            return;
        }
        try {
            ViewGroup parent = (ViewGroup) dead.getParent();
            if (parent != null) {
                parent.removeView(dead);
            }
            dead.destroy();
        } catch (RuntimeException error) {
            Log.w(TAG, "destroy WebView", error);
        }
    }

    /**
     * Replaces the dead WebView and reloads the game, or asks the player to
     * lower the graphics when it had to restart too often.
     */
    private void recover() {
        // This is cleared first, so a death reported while the new view is being built can
        // schedule another recovery.
        recoveryScheduled = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The dead view goes now; a new one is made only in front.
        destroyWebView(web);
        web = null;
        if (!resumed) {
            pendingRecovery = true;
            return;
        }
        pendingRecovery = false;
        pageShown = false;
        web = new WebView(this);
        setupWebView(web);
        // Index 0 keeps the new WebView below the overlay, which was added after it.
        root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int recent = recentRecoveries(goneInFront);
        // The count includes the death just added. With RECOVERY_LIMIT at 3, the fourth death in
        // front within the window shows the popup instead of reloading.
        if (recent > RECOVERY_LIMIT) {
            // Repeated deaths in front: the memory is short, and restarting
            // alone will not change it.
            record(diag.event("recovery_loop"), "count", recent, "action", "asked");
            overlay.show(ShellOverlay.screen("popup", ID_RENDERER_LOOP,
                    "icon", "alert",
                    "message", "The game had to restart several times: the "
                            + "phone is running short of memory.\nLower the "
                            + "graphics (Low) and close the other apps, then "
                            + "try again.",
                    "ok", "Low graphics",
                    "cancel", "@go_retry",
                    "backdrop", "loading"));
            return;
        }
        record(diag.event("renderer_recovered"), "count", recent, "action", "reload");
        recoveredNotice = true; // the game does say that it restarted
        boot();
    }

    /**
     * Recoveries within the last RECOVERY_WINDOW_MS, kept in the preferences
     * so that they survive the process; adds the current time when the
     * death happened in front.
     */
    private int recentRecoveries(boolean visible) {
        long now = System.currentTimeMillis();
        List<Long> recent = new ArrayList<>();
        // Entries are comma-separated epoch milliseconds. An empty or unreadable entry is skipped,
        // and so is any time in the future, such as one left behind by a clock set back. With a
        // 10-minute window, an entry taken 9 minutes ago is kept and one taken 11 minutes ago is
        // dropped.
        for (String part : prefs.getString("recoveries", "").split(",")) {
            try {
                long at = Long.parseLong(part.trim());
                if (now - at < RECOVERY_WINDOW_MS && at <= now) {
                    recent.add(at);
                }
            } catch (NumberFormatException ignored) {
                // unreadable entry: skipped
            }
        }
        // Only deaths that happened in front add a timestamp, and the pruned list is written back
        // in either case. A background death or a button press therefore never counts toward the
        // limit, but it still clears out expired entries.
        if (visible) {
            recent.add(now);
        }
        StringBuilder stored = new StringBuilder();
        for (long at : recent) {
            stored.append(stored.length() > 0 ? "," : "").append(at);
        }
        // Persisted: the next process must see it.
        prefs.edit().putString("recoveries", stored.toString()).apply();
        return recent.size();
    }

    /** Button chosen by the player: the choice itself is what matters. */
    private void recordRecovery(String action) {
        record(diag.event("renderer_recovered"),
                "count", recentRecoveries(false), "action", action);
    }

    /** The importance the system granted the renderer at death. */
    static String priorityName(int priority) {
        switch (priority) {
            case WebView.RENDERER_PRIORITY_WAIVED:
                return "waived";
            case WebView.RENDERER_PRIORITY_BOUND:
                return "bound";
            case WebView.RENDERER_PRIORITY_IMPORTANT:
                return "important";
            default:
                return "unknown";
        }
    }

    /** Notes a breadcrumb without losing the original incident to a problem
     *  of its own. */
    private void record(JSONObject event, Object... pairs) {
        try {
            // Keys and values are read in pairs, and an odd trailing item is ignored. A
            // JSONException from one pair leaves the earlier pairs in place.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                event.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (JSONException ignored) {
            // the pairs are chosen in the code: they do not fail
        }
        diag.record(event);
    }

    // --- Memory -------------------------------------------------------

    private static final int TRIM_REPEAT_MS = 60_000;

    /**
     * Memory warnings: the overlay releases what it holds, the page is told
     * through an event, and a breadcrumb is noted. Lighter levels are
     * ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memoryPressure("trim_memory", level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Reported as the most severe level.
        memoryPressure("low_memory", TRIM_MEMORY_COMPLETE);
    }

    private void memoryPressure(String event, int level) {
        // The check lets through RUNNING_LOW, RUNNING_CRITICAL and every level from BACKGROUND up.
        // RUNNING_MODERATE and UI_HIDDEN return here.
        if (level != TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_RUNNING_CRITICAL
                && level < TRIM_MEMORY_BACKGROUND) {
            return;
        }
        if (overlay != null) {
            overlay.release();
        }
        // critical is true for RUNNING_CRITICAL and for COMPLETE. onLowMemory passes COMPLETE, so
        // it always counts as critical.
        boolean critical = level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_COMPLETE;
        if (web != null) {
            web.evaluateJavascript("(function(){try{window.dispatchEvent("
                    + "new CustomEvent('dg-trim-memory',{detail:{level:"
                    + level + ",critical:" + critical + "}}))}catch(e){}})()", null);
        }
        // The same level repeating within a minute is not recorded again;
        // a different level always is.
        long now = SystemClock.elapsedRealtime();
        // The elapsedRealtime clock is used so that a change of wall clock cannot hide or repeat a
        // report.
        if (level == lastTrimLevel && now - lastTrimAt < TRIM_REPEAT_MS) {
            return;
        }
        lastTrimLevel = level;
        lastTrimAt = now;
        record(diag.event(event),
                "level", level, "levelName", trimName(level),
                "foreground", resumed);
    }

    static String trimName(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "running_moderate";
            case TRIM_MEMORY_RUNNING_LOW:
                return "running_low";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "running_critical";
            case TRIM_MEMORY_UI_HIDDEN:
                return "ui_hidden";
            case TRIM_MEMORY_BACKGROUND:
                return "background";
            case TRIM_MEMORY_MODERATE:
                return "moderate";
            case TRIM_MEMORY_COMPLETE:
                return "complete";
            default:
                return "level_" + level;
        }
    }

    /** Sends the pending breadcrumbs with the player's account id, if any. */
    private void sendDiag() {
        // diagSent is set before the asynchronous script runs, so a second call cannot send twice.
        // Once set, it is never cleared for this activity.
        if (diagSent || web == null || diag.pending() == 0) {
            return;
        }
        diagSent = true;
        web.evaluateJavascript(
                "(function(){try{var s=JSON.parse(localStorage.getItem("
                        + "'driftgirls.online.session')||'null');"
                        + "return s&&s.account?Number(s.account.id)||0:0}"
                        + "catch(e){return 0}})()",
                value -> {
                    // The script's result arrives as a JSON string, so every non-digit is stripped
                    // from it. "null", "0" or an empty result all give account 0.
                    String digits = String.valueOf(value).replaceAll("[^0-9]", "");
                    long account = 0;
                    try {
                        // At most 15 digits, so the value always fits in a long. A longer value
                        // stays at 0 rather than being cut short.
                        if (!digits.isEmpty() && digits.length() < 16) {
                            account = Long.parseLong(digits);
                        }
                    } catch (NumberFormatException ignored) {
                        // not a value of ours: nothing is attributed
                    }
                    diag.send(SERVER, account);
                });
    }

    // --- Navigation ----------------------------------------------------

    /** Keeps the game page in the WebView; other links open outside. */
    private final class ShellClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            return intercept(request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            // Only the game page itself loads inside the app.
            if (client.sameOrigin(uri)
                    && (path.equals("/") || path.equals("/index.html"))) {
                return false;
            }
            openExternal(uri.toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // The safe area must be known before the client's first frame.
            pushSafeArea();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (!client.sameOrigin(Uri.parse(url))) {
                return;
            }
            pageShown = true;
            pushSafeArea();
            // Only the boot loading screen is hidden here. A popup that is showing, such as an
            // error, stays in front.
            if ("boot".equals(overlay.currentId())) {
                overlay.hide();
            }
            // One notice per start at most, in a fixed order.
            if (offlineStart) {
                offlineStart = false;
                overlay.show(ShellOverlay.screen("notice",
                        ID_OFFLINE, "message", "@notice_popup_network_error",
                        "duration", 3));
            } else if (safeNotice != null) {
                overlay.show(ShellOverlay.screen("notice",
                        ID_NOTICE, "message", safeNotice, "duration", 7));
            } else if (recoveredNotice) {
                overlay.show(ShellOverlay.screen("notice",
                        ID_NOTICE, "message",
                        "The game was restarted to free the phone's memory.",
                        "duration", 4));
            }
            safeNotice = null;
            recoveredNotice = false;
            updater.onGameShown();
            // Each page shown before the send restarts the 15-second delay, so breadcrumbs go out
            // 15 s after the last page shown.
            if (!diagSent) {
                ui.removeCallbacks(sendDiagLater);
                ui.postDelayed(sendDiagLater, DIAG_SEND_DELAY_MS);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            // Errors on the main frame only end the boot before the first page is shown. After
            // that, a failing subresource or reload is left to the page itself.
            if (request.isForMainFrame() && !pageShown) {
                Log.w(TAG, "page: " + error.getDescription());
                bootError();
            }
            // After a successful boot the error is left to the client.
        }

        @Override
        public boolean onRenderProcessGone(WebView view,
                RenderProcessGoneDetail detail) {
            // The renderer died (it went out of memory or crashed): the
            // view is destroyed here and the game is recovered. Returning
            // true keeps the app process alive.
            boolean crashed = detail != null && detail.didCrash();
            // rendererPriorityAtExit exists only from API 26. Below that, -1 is passed and
            // priorityName reports it as "unknown".
            int priority = Build.VERSION.SDK_INT >= 26 && detail != null
                    ? detail.rendererPriorityAtExit()
                    : -1;
            Log.w(TAG, "render process gone, crash=" + crashed + ", priority="
                    + priorityName(priority));
            // A view replaced earlier can still report its death. It is destroyed here but must
            // not trigger a recovery of the current game.
            boolean ours = view == web;
            destroyWebView(view);
            if (ours) {
                web = null;
                rendererGone("game", crashed, priority);
            }
            // Returning false here would let the system kill the app process along with the
            // renderer.
            return true;
        }
    }

    // --- Bridge --------------------------------------------------------

    /** The methods the page reaches as DGAndroid. */
    public final class Bridge {
        @JavascriptInterface
        public String info() {
            try {
                return new JSONObject()
                        .put("version", BuildInfo.VERSION_NAME)
                        .put("versionCode", BuildInfo.VERSION_CODE)
                        .put("build", client.build())
                        .toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        @JavascriptInterface public String syncPacks(String manifest) { return packs.sync(manifest); }
        @JavascriptInterface public String packStatus() { return packs.status(); }
        @JavascriptInterface public void pausePacks() { packs.pause(); }
        @JavascriptInterface public void dropPack(String id) { packs.drop(String.valueOf(id)); }

        @JavascriptInterface
        public void repairClient() {
            client.repair();
        }

        /**
         * Opens the given link in an external browser; only https or
         * same-origin links, anything else is ignored.
         */
        @JavascriptInterface
        public void openExternal(String url) {
            // JavascriptInterface calls arrive on a WebView background thread, so the activity
            // work is posted to the UI thread.
            runOnUiThread(() -> MainActivity.this.openExternal(url));
        }

        /** Reported safe-area size in CSS pixels. */
        @JavascriptInterface
        public String safeArea() {
            return safeArea;
        }

        /**
         * Records a note for the incident files. Only the "where" and "gpu"
         * keys are accepted.
         */
        @JavascriptInterface
        public void note(String kind, String value) {
            // The allowed kinds are fixed here. Any other kind from the page is dropped.
            if ("where".equals(kind) || "gpu".equals(kind)) {
                diag.note(kind, value);
            }
        }

        @JavascriptInterface
        public void setLanguage(String code) {
            final String language = String.valueOf(code);
            // Only a single digit from 0 to 4 is stored. String.valueOf turns a null code into
            // "null", which is rejected.
            if (!language.matches("^[0-4]$")) {
                return;
            }
            runOnUiThread(() -> {
                prefs.edit().putString("language", language).apply();
                overlay.setLanguage(language);
            });
        }

        /** The current safe-mode state. */
        @JavascriptInterface
        public String safeMode() {
            return guard.state(System.currentTimeMillis()).toString();
        }

        /** The options menu's compatibility-mode switch. */
        @JavascriptInterface
        public void setCompatibilityMode(boolean on) {
            // Guard state is changed only on the UI thread. When the value is already in force,
            // nothing is recorded.
            runOnUiThread(() -> {
                if (guard.compat() == on) {
                    return;
                }
                guard.setCompat(on);
                long now = System.currentTimeMillis();
                record(diag.event("safe_mode"),
                        "level", guard.level(now),
                        "choice", on ? "options_on" : "options_off");
            });
        }

        @JavascriptInterface
        public void exit() {
            runOnUiThread(MainActivity.this::finish);
        }
    }

    private void openExternal(String url) {
        Uri uri = Uri.parse(String.valueOf(url));
        // Only https links, or links on the game's own origin, leave the app. Schemes such as
        // intent: or file: are ignored.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !client.sameOrigin(uri)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            notice("No browser to open " + uri.getHost() + ".", 3.0);
        }
    }

    // --- Insets and immersive mode --------------------------------------

    private void onInsets(WindowInsets insets) {
        float density = getResources().getDisplayMetrics().density;
        int left;
        int top;
        int right;
        int bottom;
        // From API 30 the cutout is read ignoring visibility, so the inset does not change as the
        // bars hide or show.
        if (Build.VERSION.SDK_INT >= 30) {
            // Only the display notches matter, not the system icons.
            Insets cut = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout());
            left = cut.left;
            top = cut.top;
            right = cut.right;
            bottom = cut.bottom;
        } else if (Build.VERSION.SDK_INT >= 28
                && insets.getDisplayCutout() != null) {
            DisplayCutout cut = insets.getDisplayCutout();
            left = cut.getSafeInsetLeft();
            top = cut.getSafeInsetTop();
            right = cut.getSafeInsetRight();
            bottom = cut.getSafeInsetBottom();
        } else {
            // Without a reliable cutout report, the safe area is the whole
            // screen and a camera hole may overlap the top controls.
            left = top = right = bottom = 0;
        }
        // Locale.ROOT keeps the decimal point as "." whatever the phone's language, so the string
        // stays valid JSON. For example, 96 px at density 2.75 gives 34.9.
        String next = String.format(Locale.ROOT,
                "{\"left\":%.1f,\"top\":%.1f,\"right\":%.1f,\"bottom\":%.1f}",
                left / density, top / density, right / density, bottom / density);
        // An unchanged safe area is not pushed again, which avoids firing redundant dg-safe-area
        // events.
        if (next.equals(safeArea)) {
            return;
        }
        safeArea = next;
        pushSafeArea();
    }

    private void pushSafeArea() {
        if (web == null) {
            return;
        }
        web.evaluateJavascript("(function(){window.__dgSafeArea=" + safeArea
                + ";try{window.dispatchEvent(new Event('dg-safe-area'))}"
                + "catch(e){}})()", null);
    }

    private void immersive() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = w.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Deprecated from API 30 onwards, but still the practical way
            // to run immersive on older phones.
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus returns after dialogs and the installer, and the system bars may have come back
        // meanwhile.
        if (focused) {
            immersive();
        }
    }

    // --- Updates: the installer comes back here --------------------------

    void onInstallerShown() { updater.onInstallerShown(); }

    void onInstallFailed(String message, boolean denied) {
        updater.onInstallFailed(message, denied);
    }

    // --- Lifecycle -------------------------------------------------------

    private void back() {
        // Native screens first.
        if (overlay.showing()) {
            // overlay.back() returning true means the overlay used the key itself.
            if (overlay.back()) {
                return;
            }
            // A popup before the game is shown: nothing to return to.
            if (!pageShown
                    && !"notice".equals(
                            overlay.current().optString("screen"))) {
                finish();
                return;
            }
        }
        if (pageShown && web != null) {
            // Same escape key the game listens to.
            web.evaluateJavascript("(function(){var t=document.activeElement"
                            + "||document.body||document.documentElement;"
                            + "var o={key:'Escape',code:'Escape',keyCode:27,"
                            + "which:27,bubbles:true,cancelable:true};"
                            + "t.dispatchEvent(new KeyboardEvent('keydown',o));"
                            + "t.dispatchEvent(new KeyboardEvent('keyup',o));"
                            + "})()", null);
            return;
        }
        // The loading/boot screen and the error popup lead nowhere: leaving
        // the shell is the answer.
        finish();
    }

    @SuppressWarnings("deprecation") // back handling on older systems
    @Override
    public void onBackPressed() {
        back();
    }

    /** Dispatches a window event to the page. */
    private void appEvent(String name) {
        if (web == null) {
            return;
        }
        web.evaluateJavascript("(function(){try{window.dispatchEvent("
                + "new Event('" + name + "'))}catch(e){}})()", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reference is renewed on every resume, so it points to the newest instance.
        running = new WeakReference<>(this);
        resumed = true;
        diag.markForeground(true);
        if (web != null) {
            web.onResume();
            web.resumeTimers();
            appEvent("dg-app-resume");
        }
        overlay.onResume();
        immersive();
        updater.onResume();
        // This resumes a recovery that was deferred while in the background. The recoveryScheduled
        // check stops a second recover() when one is already posted.
        if (pendingRecovery && !recoveryScheduled) {
            recoveryScheduled = true;
            ui.post(this::recover);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        diag.markForeground(false);
        if (web != null) {
            // The page is told before its timers stop.
            appEvent("dg-app-pause");
            web.onPause();
            web.pauseTimers();
        }
        overlay.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending recoveries, unresponsive checks and the breadcrumb send are dropped so they
        // cannot touch a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        packs.pause();
        overlay.destroy();
        destroyWebView(web);
        web = null;
        super.onDestroy();
    }
}
