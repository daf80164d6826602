/*
 * Checks content packs that the page asks the app to download. It covers syncing from a manifest,
 * checking each file's size and SHA-256, serving kept files to the game WebView with the server
 * down, pausing and resuming, and dropping a pack. The manifest is built here from
 * stubs/game/packs, with one extra entry whose id holds a parent-directory step. Bridge status
 * JSON is polled until running is false.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    private static final String CAR = "https://play.racing.example/packs/cars/car1.json";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void syncedPacksAreServedFromThePhoneUntilDropped() throws Exception {
        GameServer server = Shell.serve(tmp);
        MainActivity a = Shell.start().get();
        MainActivity.Bridge bridge = Shell.bridge(a);
        // The manifest has three entries, yet the answer lists only cars and tracks, without the
        // ../up entry.
        JSONObject first = new JSONObject(bridge.syncPacks(manifest(null)));
        assertEquals(2, first.getJSONArray("packs").length());
        JSONObject status = finished(bridge);
        assertEquals("ready", pack(status, "cars").getString("state"));
        // Once ready, the bytes downloaded equal the total size.
        assertEquals(pack(status, "cars").getLong("total"), pack(status, "cars").getLong("bytes"));
        // With the server stopped, the car file must still come from the phone.
        server.stop();

        byte[] car = Files.readAllBytes(new File("stubs/game/packs/cars/car1.json").toPath());
        assertArrayEquals(car, Browser.bytes(Browser.request(Browser.game(a), CAR)));
        // A fresh activity reports the packs as ready from what was stored.
        JSONObject restarted = new JSONObject(Shell.bridge(Shell.start().get()).packStatus());
        assertEquals("ready", pack(restarted, "tracks").getString("state"));

        bridge.dropPack("cars");
        // After the drop, the game WebView gets no local response for the file, and one pack
        // remains.
        assertNull(Browser.request(Browser.game(a), CAR));
        assertEquals(1, new JSONObject(bridge.packStatus()).getJSONArray("packs").length());
    }

    @Test
    public void aFileWithTheWrongSha256IsNotKeptAndItsPackFails() throws Exception {
        GameServer server = Shell.serve(tmp);
        try {
            MainActivity.Bridge bridge = Shell.bridge(Shell.start().get());
            // car2.json is listed with the hash of other bytes. Only the cars pack fails, and its
            // error names the file, while tracks still completes.
            bridge.syncPacks(manifest("car2.json"));
            JSONObject status = finished(bridge);
            assertEquals("failed", pack(status, "cars").getString("state"));
            assertTrue(pack(status, "cars").getString("error").contains("car2.json"));
            assertEquals("ready", pack(status, "tracks").getString("state"));
            // Unparseable input gives an error field, yet the status still lists the two known
            // packs.
            status = new JSONObject(bridge.syncPacks("{not json"));
            assertTrue(status.has("error"));
            assertEquals(2, status.getJSONArray("packs").length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pausedPacksFinishAtTheNextSync() throws Exception {
        GameServer server = Shell.serve(tmp);
        try {
            MainActivity.Bridge bridge = Shell.bridge(Shell.start().get());
            bridge.syncPacks(manifest(null));
            // Pausing right after the start leaves tracks paused; a second sync with the same
            // manifest then finishes it.
            bridge.pausePacks();
            JSONObject status = finished(bridge);
            assertEquals("paused", pack(status, "tracks").getString("state"));
            assertFalse(status.getBoolean("running"));
            bridge.syncPacks(manifest(null));
            status = finished(bridge);
            assertEquals("ready", pack(status, "tracks").getString("state"));
        } finally {
            server.stop();
        }
    }

    /** The manifest of stubs/game/packs; the file named wrong gets another's sha256. */
    private static String manifest(String wrong) throws Exception {
        JSONArray packs = new JSONArray();
        for (String id : new String[] {"cars", "tracks"}) {
            JSONArray files = new JSONArray();
            // listFiles gives no set order, so the files are sorted to keep the manifest stable.
            File[] all = new File("stubs/game/packs", id).listFiles();
            java.util.Arrays.sort(all);
            for (File f : all) {
                byte[] data = Files.readAllBytes(f.toPath());
                files.put(new JSONObject().put("name", f.getName()).put("size", data.length)
                        .put("sha256",
                                Net.sha256(f.getName().equals(wrong) ? new byte[1] : data)));
            }
            packs.put(new JSONObject().put("id", id).put("files", files));
        }
        // Only cars and tracks are expected back from a sync of this manifest.
        packs.put(new JSONObject().put("id", "../up").put("files", new JSONArray()));
        return new JSONObject().put("packs", packs).toString();
    }

    private static JSONObject finished(MainActivity.Bridge bridge) throws Exception {
        Shell.waitFor(() -> bridge.packStatus().contains("\"running\":false"));
        Thread.sleep(200); // the file in flight, after a pause
        return new JSONObject(bridge.packStatus());
    }

    private static JSONObject pack(JSONObject status, String id) throws Exception {
        JSONArray packs = status.getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            if (id.equals(packs.getJSONObject(i).getString("id"))) return packs.getJSONObject(i);
        }
        // The message includes the whole status, so a missing pack is easy to see.
        throw new AssertionError("no pack " + id + " in " + status);
    }
}
