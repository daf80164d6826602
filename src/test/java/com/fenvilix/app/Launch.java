/*
 * Prints, without asserting, what one start of the app produces: the overlay shown, the URL loaded
 * in the game WebView, the bridge's info beside the server's build, and the page and file sizes
 * served from the client cache. The server runs on the stubs/game folder and is stopped in
 * finally, even when a step throws.
 */
package com.fenvilix.app;

import static org.robolectric.Shadows.shadowOf;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stand-in game server on stubs/game, MainActivity booting under
 * Robolectric, and the browser's part played; prints what a player would get.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(new File("stubs/game"));
        try {
            MainActivity a = Shell.start().get();
            System.out.println("overlay: " + Shell.overlay(a).current());
            System.out.println("loaded: " + shadowOf(Browser.game(a)).getLastLoadedUrl());
            // The bridge is fetched under DGAndroid, the name the page uses for it.
            MainActivity.Bridge bridge = (MainActivity.Bridge)
                    shadowOf(Browser.game(a)).getJavascriptInterface("DGAndroid");
            System.out.println("DGAndroid.info(): " + bridge.info()
                    + " (server build " + server.build() + ")");
            Browser.Page page = Browser.open(a);
            System.out.println("page served from the client cache:\n" + page.html);
            // Each served path is printed with its byte count.
            for (Map.Entry<String, Integer> f : page.files.entrySet()) {
                System.out.println("served " + f.getKey() + ": " + f.getValue() + " bytes");
            }
            Shell.waitFor(() -> true);
            System.out.println("overlay: " + Shell.overlay(a).current());
        } finally {
            server.stop();
        }
    }
}
