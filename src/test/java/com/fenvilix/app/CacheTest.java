/*
 * Checks the app's on-disk copy of the game client under files/client as the served build changes,
 * gets damaged, or is listed without checksums. A new build is made by renaming the page's script
 * and rewriting index.html to match, which gives the server a new build id. Instead of waiting,
 * the cache's last server check is moved back by reflection, so each test controls when a fresh
 * check is due.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aNewBuildReplacesTheOldKeepingThePreviousAndPruningTheRest() throws Exception {
        File game = Shell.game(tmp.newFolder());
        server = Shell.serve(game);
        MainActivity a = Shell.start().get();
        String first = server.build();
        Browser.open(a);
        File client = new File(a.getFilesDir(), "client");
        rename(game, "game.js", "game2.js");
        String second = server.build();
        // Moving the last check 20 s back still serves the old script, while a further 11 s brings
        // in the new build.
        age(a, 20_000);
        assertTrue(Browser.open(a).html.contains("/static/game.js"));
        age(a, 11_000);
        assertTrue(Browser.open(a).html.contains("/static/game2.js"));
        // current.txt holds the id of the build now in use.
        assertEquals(second, Net.readText(new File(client, "current.txt")));
        rename(game, "game2.js", "game3.js");
        // On the third build, the first build's page and script are pruned and the second build's
        // remain, so the current build and the one before it are kept.
        age(a, 31_000);
        Browser.Page third = Browser.open(a);
        assertTrue(third.html.contains("/static/game3.js"));
        // files maps each path served to the page to its byte count, so a positive count shows
        // game3.js was really delivered.
        assertTrue(third.files.get("/static/game3.js") > 0);
        assertFalse(new File(client, "index/" + first + ".html").exists());
        assertTrue(new File(client, "index/" + second + ".html").isFile());
        assertFalse(new File(client, "static/game.js").exists());
        assertTrue(new File(client, "static/game2.js").isFile());
    }

    @Test
    public void aDamagedFileAndARepairedBuildAreFetchedAgain() throws Exception {
        File game = Shell.game(tmp.newFolder());
        server = Shell.serve(game);
        MainActivity a = Shell.start().get();
        Browser.open(a);
        File cached = new File(a.getFilesDir(), "client/static/game.js");
        // One cached file is overwritten, and a fresh activity must fetch the served bytes again.
        Files.writeString(cached.toPath(), "damaged");
        MainActivity next = Shell.start().get();
        Browser.open(next);
        byte[] served = Files.readAllBytes(new File(game, "static/game.js").toPath());
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));

        // A build's page is stored as client/index/<build id>.html.
        File page = new File(a.getFilesDir(), "client/index/" + server.build() + ".html");
        // repairClient removes both the build's page and the cached script, and the next open
        // fetches both again.
        Shell.bridge(next).repairClient();
        assertFalse(page.exists() || cached.exists());
        assertTrue(Browser.open(next).html.contains("<canvas"));
        assertTrue(page.isFile() && cached.isFile());
    }

    @Test
    public void aFileListedWithoutASumIsServedWhenANewBuildReusesIt() throws Exception {
        File game = Shell.game(tmp.newFolder());
        server = Shell.serve(game);
        // With sums off, the server's file list has no checksums, yet style.css, which is
        // unchanged between builds, must still be served under the new build.
        server.sums = false;
        Browser.open(Shell.start().get());
        rename(game, "game.js", "game2.js");
        Browser.Page page = Browser.open(Shell.start().get());
        assertTrue(page.html.contains("/static/game2.js"));
        assertTrue(page.files.get("/static/style.css") > 0);
    }

    /** The client cache's last check of the server, that much longer ago. */
    private static void age(MainActivity a, long ms) throws Exception {
        ClientCache client = Shell.field(a, "client");
        // checkedAt is reached by reflection, and subtracting ms from it makes the last check look
        // that much older without touching any clock.
        Field checked = ClientCache.class.getDeclaredField("checkedAt");
        checked.setAccessible(true);
        checked.setLong(client, checked.getLong(client) - ms);
    }

    /** The page's script under a new name: a new build. */
    private static void rename(File game, String from, String to) throws Exception {
        File html = new File(game, "index.html");
        // Only the script's name is replaced in index.html; the move then keeps the file reachable
        // under that new name.
        Files.writeString(html.toPath(), Files.readString(html.toPath()).replace(from, to));
        Files.move(new File(game, "static/" + from).toPath(),
                new File(game, "static/" + to).toPath());
    }
}
