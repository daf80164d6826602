package com.fenvilix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shell's own screens (loading, popups, notices), drawn in a WebView of
 * their own above the game's and gone while nothing is shown.
 */
final class ShellOverlay {
    interface Listener {
        void onShellAction(String view, String action);

        void onShellRendererGone(boolean crashed, int rendererPriority);
    }

    // Height of a notice's strip: the game below it keeps its touches.
    private static final int NOTICE_DP = 72;
    private static final String STYLE = "html,body{margin:0;height:100%;background:transparent;"
            + "font:16px sans-serif;color:#fff;overflow:hidden}"
            + ".backdrop{position:fixed;inset:0;width:100%;height:100%;object-fit:cover}"
            + ".spinner{position:fixed;left:50%;top:50%;width:48px;height:48px;margin:-24px;"
            + "border:6px solid #fff4;border-top-color:#fff;border-radius:50%;"
            + "animation:s 1s linear infinite}@keyframes s{to{transform:rotate(1turn)}}"
            + ".box{position:fixed;left:50%;top:50%;transform:translate(-50%,-50%);width:80%;"
            + "max-width:420px;padding:20px;background:#222c;border-radius:12px;"
            + "text-align:center}.box img{width:48px}"
            + "button{margin:8px;padding:10px 20px;font-size:16px;border:0;border-radius:8px;"
            + "background:#2e7d32;color:#fff}button.cancel{background:#555}"
            + ".strip{position:fixed;left:0;right:0;bottom:0;height:100%;display:flex;"
            + "align-items:center;justify-content:center;background:#000c;padding:0 12px}";

    private final Activity activity;
    private final FrameLayout root;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebView view;
    // The screen in front, null when none; serial tells a stale button press apart.
    private JSONObject shown;
    private int serial;
    private String language = "";
    private final Runnable closeNotice = this::closeNotice;

    ShellOverlay(Activity activity, FrameLayout root, Listener listener) {
        this.activity = activity;
        this.root = root;
        this.listener = listener;
    }

    /** {"screen", "id", then each key and value of pairs}. */
    static JSONObject screen(String screen, String id, Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            o.put("screen", screen).put("id", id);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                o.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (JSONException ignored) {
            // the pairs are chosen in the code
        }
        return o;
    }

    void show(JSONObject screen) {
        shown = screen;
        serial++;
        ui.removeCallbacks(closeNotice);
        WebView v = view();
        boolean notice = "notice".equals(screen.optString("screen"));
        float density = activity.getResources().getDisplayMetrics().density;
        v.setLayoutParams(notice
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(NOTICE_DP * density), Gravity.BOTTOM)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        v.setVisibility(View.VISIBLE);
        v.loadDataWithBaseURL("file:///android_asset/", html(screen, serial),
                "text/html", "utf-8", null);
        if (notice) {
            ui.postDelayed(closeNotice, Math.round(screen.optDouble("duration", 4) * 1000));
        }
    }

    // After its duration a notice asks to be closed; the activity hides it if still in front.
    private void closeNotice() {
        if (shown != null) listener.onShellAction(currentId(), "close");
    }

    void hide() {
        shown = null;
        ui.removeCallbacks(closeNotice);
        if (view != null) view.setVisibility(View.GONE);
    }

    boolean showing() {
        return shown != null;
    }

    /** The screen in front; an empty object when none. */
    JSONObject current() {
        return shown != null ? shown : new JSONObject();
    }

    String currentId() {
        return shown != null ? shown.optString("id") : "";
    }

    /** A popup with a cancel button answers back as cancel; anything else leaves it. */
    boolean back() {
        if (shown == null || !"popup".equals(shown.optString("screen"))
                || !shown.has("cancel")) {
            return false;
        }
        listener.onShellAction(currentId(), "cancel");
        return true;
    }

    /** The game's language code; the screen in front is drawn again. */
    void setLanguage(String code) {
        language = String.valueOf(code);
        if (shown != null) show(shown);
    }

    void onResume() {
        if (view != null) view.onResume();
    }

    void onPause() {
        if (view != null) view.onPause();
    }

    /** Memory is short: the WebView goes while nothing is shown. */
    void release() {
        if (shown == null) destroy();
    }

    void destroy() {
        ui.removeCallbacks(closeNotice);
        WebView v = view;
        view = null;
        if (v == null) return;
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) parent.removeView(v);
        v.destroy();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView view() {
        if (view != null) return view;
        view = new WebView(activity);
        // Transparent, so the game shows around a notice.
        view.setBackgroundColor(0);
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new Buttons(), "DGShell");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView dead, RenderProcessGoneDetail detail) {
                boolean crashed = detail != null && detail.didCrash();
                int priority = Build.VERSION.SDK_INT >= 26 && detail != null
                        ? detail.rendererPriorityAtExit() : -1;
                // A view replaced earlier was destroyed with it; only the current one reports.
                if (dead == view) {
                    shown = null;
                    destroy();
                    listener.onShellRendererGone(crashed, priority);
                }
                // The app process lives on.
                return true;
            }
        });
        // Added last: above the game, whose new WebViews go in at index 0.
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private String html(JSONObject s, int id) {
        String kind = s.optString("screen");
        StringBuilder b = new StringBuilder("<!doctype html><html data-language=\"")
                .append(TextUtils.htmlEncode(language)).append("\"><head><meta name=viewport "
                        + "content=\"width=device-width\"><style>").append(STYLE)
                .append("</style></head><body class=\"").append(TextUtils.htmlEncode(kind))
                .append("\">");
        String backdrop = "loading".equals(kind) ? "loading" : s.optString("backdrop");
        if (!backdrop.isEmpty()) {
            b.append("<img class=backdrop src=\"").append(TextUtils.htmlEncode(backdrop))
                    .append(".png\">");
        }
        if ("loading".equals(kind)) {
            b.append("<div class=spinner></div>");
        } else if ("popup".equals(kind)) {
            b.append("<div class=box>");
            if (s.has("icon")) {
                b.append("<img src=\"").append(TextUtils.htmlEncode(s.optString("icon")))
                        .append(".png\">");
            }
            b.append("<p>").append(text(s, "message")).append("</p>")
                    .append(button(s, "ok"));
            if (s.has("cancel")) b.append(button(s, "cancel"));
            b.append("</div>");
        } else {
            b.append("<div class=strip>").append(text(s, "message")).append("</div>");
        }
        return b.append("<script>function press(a){DGShell.press(").append(id)
                .append(",a)}</script></body></html>").toString();
    }

    private String button(JSONObject s, String action) {
        return "<button class=" + action + " onclick=\"press('" + action + "')\">"
                + text(s, action) + "</button>";
    }

    /** A value "@name" is the string resource of that name; others are shown as written. */
    private String text(JSONObject s, String key) {
        String value = s.optString(key);
        if (value.startsWith("@")) {
            int res = activity.getResources().getIdentifier(value.substring(1), "string",
                    activity.getPackageName());
            if (res != 0) value = activity.getString(res);
        }
        return TextUtils.htmlEncode(value).replace("\n", "<br>");
    }

    /** The page's buttons; the calls come on a WebView thread. */
    private final class Buttons {
        @JavascriptInterface
        public void press(int id, String action) {
            ui.post(() -> {
                // A press from a screen that is no longer in front is dropped.
                if (id == serial && shown != null) {
                    listener.onShellAction(currentId(), String.valueOf(action));
                }
            });
        }
    }
}
