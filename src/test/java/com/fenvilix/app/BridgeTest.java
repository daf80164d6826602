/*
 * Drives the activity's JavaScript bridge and its lifecycle callbacks against a served game, then
 * checks what reaches the page, the system and the stored preferences. Each test first starts a
 * server in a temporary folder, then starts the activity and opens the game page, and only then
 * takes the bridge, so every bridge call acts on a loaded page. The server is stopped after each
 * test. Evaluated JavaScript and started activities are read back through Robolectric shadows.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private MainActivity a;
    private MainActivity.Bridge bridge;

    @Before
    public void shown() throws Exception {
        // The server starts before the activity, because a start with no server answering shows
        // the boot-error popup instead of the game (see OverlayTest).
        server = Shell.serve(tmp);
        a = Shell.start().get();
        Browser.open(a);
        bridge = Shell.bridge(a);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theBridgeAnswersAndOnlyTheGamePageStaysInside() throws Exception {
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("1.0.4", info.getString("version"));
        assertEquals(server.build(), info.getString("build"));
        assertEquals(0, new JSONObject(bridge.safeMode()).getInt("level"));

        // An intent: link must start nothing, while the https link right after it is handed to the
        // system as an ACTION_VIEW intent with the same data.
        bridge.openExternal("intent://play.racing.example/#Intent;end");
        assertNull(shadowOf(a).getNextStartedActivity());
        bridge.openExternal("https://example.org/news");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/news", out.getDataString());

        WebView web = Browser.game(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The game's index page stays inside the WebView (false), while another path on the same
        // host is overridden and sent out as a view intent.
        assertFalse(client.shouldOverrideUrlLoading(web,
                Browser.get("https://play.racing.example/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(web,
                Browser.get("https://play.racing.example/shop")));
        assertEquals("https://play.racing.example/shop",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void keysMemoryWarningsLanguageAndExitReachThePage() throws Exception {
        // Back is passed to the page as an Escape key and does not finish the activity while the
        // game is showing.
        a.onBackPressed();
        assertTrue(js().contains("key:'Escape'"));
        assertFalse(a.isFinishing());

        // The count is taken first, because earlier work may already have logged trim_memory
        // events.
        int before = count("trim_memory");
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Level 15 is the platform's value of TRIM_MEMORY_RUNNING_CRITICAL, and it reaches the
        // page as a dg-trim-memory event with critical set.
        assertTrue(js().contains("dg-trim-memory',{detail:{level:15,critical:true}}"));
        // The repeated critical level adds no event, while the different low level after it does.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(before + 1, count("trim_memory"));
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(before + 2, count("trim_memory"));

        // The second call does not replace the first: the preference keeps "3", and a notice shown
        // later carries data-language="3".
        bridge.setLanguage("3");
        bridge.setLanguage("9");
        assertEquals("3", a.getSharedPreferences("shell", 0).getString("language", ""));
        a.notice("Hello", 3);
        assertTrue(Browser.screen(a).contains("data-language=\"3\""));

        bridge.exit();
        assertTrue(a.isFinishing());
    }

    private String js() {
        return shadowOf(Browser.game(a)).getLastEvaluatedJavascript();
    }

    private int count(String type) throws Exception {
        // Counts matches by splitting the events JSON on the type key. A limit of -1 keeps
        // trailing empty pieces, so a match at the very end still counts. For example, two matches
        // give three pieces, and 3 - 1 = 2.
        return Shell.events(a).toString().split("\"type\":\"" + type + "\"", -1).length - 1;
    }
}
