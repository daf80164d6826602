package com.fenvilix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the shell under Robolectric and waits for what its threads hand back. */
final class Shell {
    private Shell() {}

    /** A copy of stubs/game that a test may change. */
    static File game(File into) throws IOException {
        // Resolved against the working directory, so the tests run from the project root.
        Path from = new File("stubs/game").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            // Files.walk gives each directory before what it holds, so a folder exists before its
            // files are copied in.
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = into.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return into;
    }

    static GameServer serve(File dir) throws Exception {
        return GameServer.start(dir);
    }

    /** The stand-in server on a copy of stubs/game without a newer app on offer. */
    static GameServer serve(TemporaryFolder tmp) throws Exception {
        File dir = game(tmp.newFolder());
        // Without this file GameServer answers /android/update with 404, so no update is offered.
        Files.delete(new File(dir, "android/version.json").toPath());
        return serve(dir);
    }

    /** MainActivity created, started and resumed, its boot finished. */
    static ActivityController<MainActivity> start() throws Exception {
        // Diag is one per process; a new test is a new process with new files.
        Field diag = Diag.class.getDeclaredField("instance");
        diag.setAccessible(true);
        diag.set(null, null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        booted(c.get());
        return c;
    }

    /** Waits until the boot loaded the page or put up another screen. */
    static void booted(MainActivity a) {
        // A boot that ends on another screen may load no URL; a null screen id also counts as not
        // boot.
        waitFor(() -> Browser.game(a) != null
                && (shadowOf(Browser.game(a)).getLastLoadedUrl() != null
                        || !"boot".equals(overlay(a).currentId())));
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(Browser.game(a)).getJavascriptInterface("DGAndroid");
    }

    /** Lets the UI thread's clock run on, with what falls due. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events kept in files/diag/events.json. */
    static JSONArray events(MainActivity a) throws JSONException {
        String text = Net.readText(new File(a.getFilesDir(), "diag/events.json"));
        // No text, as for a file not yet written, reads as no events.
        return new JSONArray(text == null ? "[]" : text);
    }

    static ShellOverlay overlay(MainActivity a) {
        return field(a, "overlay");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Only fields declared by the object's own class are found; an unknown name fails the
            // test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the UI thread's posted work until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier done) {
        // The deadline is real time because the awaited work runs on other threads; idle() does
        // not move the looper's clock, so delayed tasks need idleFor.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
