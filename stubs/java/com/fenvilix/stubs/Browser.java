package com.fenvilix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser engine's part, which Robolectric's WebView does
 * not play (it records loadUrl but fetches and runs nothing): asks the
 * WebViewClient the app set for a page and the static files it names,
 * reports the page visible, and presses the overlay's buttons.
 */
public final class Browser {
    private static final Pattern STATIC = Pattern.compile("/static/[A-Za-z0-9._-]+");
    private static final Pattern SERIAL = Pattern.compile("DGShell\\.press\\((\\d+),");

    private Browser() {}

    /** What the browser got for a page: its HTML and each static file with its size. */
    public static final class Page {
        public final String url;
        public final String html;
        public final Map<String, Integer> files = new LinkedHashMap<>();

        Page(String url, String html) {
            this.url = url;
            this.html = html;
        }
    }

    /** The game's WebView: the one holding the DGAndroid bridge. */
    public static WebView game(Activity a) {
        return find(a, "DGAndroid");
    }

    /** The overlay's WebView, or null while it has none. */
    public static WebView overlay(Activity a) {
        return find(a, "DGShell");
    }

    /** Loads the URL the game's WebView was given last, as a browser would. */
    public static Page open(Activity a) throws IOException {
        WebView view = game(a);
        String url = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse page = request(view, url);
        Page out = new Page(url, page == null ? null : text(page));
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        if (out.html != null) {
            // Static files are found by matching /static/ names anywhere in the HTML text, not by
            // parsing tags as a browser does.
            Matcher m = STATIC.matcher(out.html);
            while (m.find()) {
                Uri u = Uri.parse(url);
                WebResourceResponse file =
                        request(view, u.getScheme() + "://" + u.getAuthority() + m.group());
                out.files.put(m.group(), file == null ? -1 : bytes(file).length);
            }
        }
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, url);
        return out;
    }

    /** The answer the WebViewClient gives for a GET of the URL (null: the network). */
    public static WebResourceResponse request(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(url));
    }

    /**
     * This request carries no headers, while a real WebView sends some, such as User-Agent; code
     * that reads them sees none here.
     */
    public static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return !STATIC.matcher(url).find(); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    public static String text(WebResourceResponse r) throws IOException {
        return new String(bytes(r), StandardCharsets.UTF_8);
    }

    public static byte[] bytes(WebResourceResponse r) throws IOException {
        try (InputStream in = r.getData()) {
            return in.readAllBytes();
        }
    }

    /** The overlay page on screen, or "" while the overlay is gone. */
    public static String screen(Activity a) {
        WebView v = overlay(a);
        return v == null || v.getVisibility() != View.VISIBLE
                ? "" : shadowOf(v).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on the overlay's button for the action ("ok" or "cancel"), handled. */
    public static void press(Activity a, String action) throws Exception {
        Matcher m = SERIAL.matcher(screen(a));
        if (!m.find()) throw new IllegalStateException("no overlay screen");
        Object buttons = shadowOf(overlay(a)).getJavascriptInterface("DGShell");
        Method press = buttons.getClass().getMethod("press", int.class, String.class);
        press.setAccessible(true);
        press.invoke(buttons, Integer.parseInt(m.group(1)), action);
        // The press reaches the app through the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView find(Activity a, String bridge) {
        ViewGroup content = a.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof WebView
                    && shadowOf((WebView) v).getJavascriptInterface(bridge) != null) {
                return (WebView) v;
            }
        }
        return null;
    }
}
