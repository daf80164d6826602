/*
 * Checks the overlay WebView that shows popups and notices over the game. It covers the boot error
 * when no server answers, with its Reconnect and Quit buttons, timed notices, presses that arrive
 * after their screen is gone, and recovery when the overlay's renderer dies. Popups are read back
 * as HTML, and buttons are pressed by their id, ok or cancel.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bootErrorReconnectsOnceTheServerIsBack() throws Exception {
        // No server is running, so boot fails and the boot-error popup is shown.
        MainActivity a = Shell.start().get();
        assertEquals("boot-error", Shell.overlay(a).currentId());
        String popup = Browser.screen(a);
        assertTrue(popup, popup.contains("The game server cannot be reached."));
        assertTrue(popup.contains(">Reconnect</button>") && popup.contains(">Quit</button>"));
        assertTrue(popup.contains("src=\"loading.png\"") && popup.contains("src=\"alert.png\""));
        // The server comes up only after the popup appears; pressing ok (Reconnect) must retry and
        // load the game URL.
        GameServer server = Shell.serve(Shell.game(tmp.newFolder()));
        try {
            Browser.press(a, "ok");
            Shell.waitFor(() -> shadowOf(Browser.game(a)).getLastLoadedUrl() != null);
            assertEquals("https://play.racing.example/",
                    shadowOf(Browser.game(a)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void quitAndBackLeaveTheBootError() throws Exception {
        MainActivity quit = Shell.start().get();
        // cancel is the Quit button, and since the finish may come after the press, the test waits
        // for it.
        Browser.press(quit, "cancel");
        Shell.waitFor(quit::isFinishing);
        MainActivity back = Shell.start().get();
        // Back on the boot error finishes the activity, whereas during the game it becomes an
        // Escape key (see BridgeTest).
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void aNoticeClosesAfterItsDurationAndAStalePressIsDropped() throws Exception {
        MainActivity a = Shell.start().get();
        Shell.overlay(a).hide();
        // The duration is in seconds: the notice is still shown at 1.9 s, gone by 2.1 s, and the
        // screen HTML is then empty.
        a.notice("Saved.", 2.0);
        assertTrue(Browser.screen(a).contains("Saved."));
        Shell.idleFor(1900);
        assertEquals("notice", Shell.overlay(a).currentId());
        Shell.idleFor(200);
        assertFalse(Shell.overlay(a).showing());
        assertEquals("", Browser.screen(a));

        // Each notice's press call carries a number. After another screen replaces it, a press
        // with the old number must be ignored, so boot-error stays.
        a.notice("Old.", 5.0);
        String old = Browser.screen(a);
        Shell.overlay(a).show(ShellOverlay.screen("popup", "boot-error", "ok", "Again"));
        Object buttons = shadowOf(Browser.overlay(a)).getJavascriptInterface("DGShell");
        buttons.getClass().getMethod("press", int.class, String.class).invoke(buttons,
                Integer.parseInt(old.replaceAll("(?s).*DGShell\\.press\\((\\d+),.*", "$1")), "ok");
        // A short idle lets any posted handling of the press run before the check.
        Shell.idleFor(10);
        assertEquals("boot-error", Shell.overlay(a).currentId());
    }

    @Test
    public void theOverlaysRendererDyingIsRecoveredInANewWebView() throws Exception {
        GameServer server = Shell.serve(tmp);
        try {
            ActivityController<MainActivity> c = Shell.start();
            MainActivity a = c.get();
            WebView game = Browser.game(a);
            WebView dead = Browser.overlay(a);
            // The overlay renderer's crash destroys that WebView and also replaces and destroys
            // the game WebView; boot starts again on the boot overlay.
            shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, gone(true));
            assertTrue(shadowOf(dead).wasDestroyCalled());
            Shell.booted(a);
            assertNotSame(game, Browser.game(a));
            assertTrue(shadowOf(game).wasDestroyCalled());
            WebView fresh = Browser.overlay(a);
            assertNotSame(dead, fresh);
            assertEquals("boot", Shell.overlay(a).currentId());
            Browser.open(a);
            // The restart notice shows once the page opens.
            assertTrue(Browser.screen(a).contains("The game was restarted"));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a RenderProcessGoneDetail whose didCrash is as given and whose priority is fixed;
     * RecoveryTest uses it too.
     */
    static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 2; }
        };
    }
}
