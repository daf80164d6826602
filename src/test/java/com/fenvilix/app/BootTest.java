package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstBootDownloadsTheBuildAndTheNextOpensItOffline() throws Exception {
        File game = Shell.game(tmp.newFolder());
        GameServer server = Shell.serve(game);
        Browser.Page online;
        try {
            MainActivity a = Shell.start().get();
            assertEquals("https://play.racing.example/",
                    shadowOf(Browser.game(a)).getLastLoadedUrl());
            online = Browser.open(a);
            assertTrue(online.html.startsWith("<!doctype html>\n<html>\n<head><script>"));
            assertTrue(online.html.contains("<canvas id=\"track\""));
            assertEquals((int) new File(game, "static/game.js").length(),
                    (int) online.files.get("/static/game.js"));
            assertTrue(!"boot".equals(Shell.overlay(a).currentId()));
        } finally {
            server.stop();
        }
        MainActivity offline = Shell.start().get();
        assertEquals(online.html, Browser.open(offline).html);
        assertEquals("offline", Shell.overlay(offline).currentId());
    }
}
