/*
 * Checks how the activity recovers when the game WebView's renderer dies or stops answering. A
 * death is made by calling the WebView client's onRenderProcessGone. A hang is made by building
 * the activity's private Unresponsive client through reflection and calling it with a renderer
 * whose terminate answer the test chooses. Each test boots with a server in a temporary folder and
 * keeps the controller so it can pause and resume.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void boot() throws Exception {
        server = Shell.serve(tmp);
        c = Shell.start();
        a = c.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aDeadGameIsReloadedAndTheFourthDeathAsksForLowGraphics() throws Exception {
        // Each of the first three deaths reloads the game in a new WebView and shows a restart
        // notice.
        for (int death = 1; death <= 3; death++) {
            WebView dead = kill();
            Shell.booted(a);
            assertNotSame(dead, Browser.game(a));
            assertTrue(Browser.open(a).html.contains("<canvas"));
            assertTrue(Browser.screen(a).contains("The game was restarted"));
        }
        // The fourth death shows the renderer-loop popup instead. Pressing ok (Low graphics) saves
        // graphicsLow, and the reloaded page sets the low graphics default in localStorage.
        kill();
        Shell.booted(a);
        assertEquals("renderer-loop", Shell.overlay(a).currentId());
        assertTrue(Browser.screen(a).contains(">Low graphics</button>")
                && Browser.screen(a).contains(">Retry</button>"));
        Browser.press(a, "ok");
        Shell.booted(a);
        String page = Browser.open(a).html;
        assertTrue(page.contains("GraphicsSettings');localStorage.setItem("));
        assertTrue(page.contains("GraphicsDefault','low')"));
        assertTrue(a.getSharedPreferences("shell", 0).getBoolean("graphicsLow", false));
    }

    @Test
    public void aDeathWhilePausedWaitsForResume() throws Exception {
        // While the activity is paused, a death leaves no game WebView; the reload waits for
        // resume and then loads the game URL.
        c.pause();
        kill();
        Shell.idleFor(100);
        assertNull(Browser.game(a));
        c.resume();
        Shell.booted(a);
        assertEquals("https://play.racing.example/", shadowOf(Browser.game(a)).getLastLoadedUrl());
    }

    @Test
    public void aPageThatStopsAnsweringIsEndedOrReplaced() throws Exception {
        WebView web = Browser.game(a);
        boolean[] ended = {false};
        // terminate is asked only after 20 s without an answer: not at 19 s, but at 20 s. When it
        // returns true, the same WebView is kept.
        hang(web, () -> ended[0] = true);
        Shell.idleFor(19_000);
        assertFalse(ended[0]);
        Shell.idleFor(1_000);
        assertTrue(ended[0]);
        assertSame(web, Browser.game(a));

        // When terminate returns false, the WebView is destroyed and replaced after 20 s, and a
        // recreate action is logged.
        hang(web, () -> false);
        Shell.idleFor(20_000);
        Shell.booted(a);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNotSame(web, Browser.game(a));
        assertTrue(Shell.events(a).toString().contains("\"action\":\"recreate\""));
    }

    private WebView kill() {
        WebView dead = Browser.game(a);
        // didCrash false means the system ended the renderer rather than it crashing.
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, OverlayTest.gone(false));
        return dead;
    }

    /** The page's renderer stops answering; terminate() answers as given. */
    private void hang(WebView web, java.util.function.BooleanSupplier terminate)
            throws Exception {
        // The constructor takes the enclosing activity, as an inner class's constructor does.
        Constructor<?> make = Class.forName(MainActivity.class.getName() + "$Unresponsive")
                .getDeclaredConstructor(MainActivity.class);
        make.setAccessible(true);
        WebViewRenderProcessClient watch = (WebViewRenderProcessClient) make.newInstance(a);
        watch.onRenderProcessUnresponsive(web, new WebViewRenderProcess() {
            // The supplier given to hang decides what terminate reports.
            @Override public boolean terminate() { return terminate.getAsBoolean(); }
        });
    }
}
