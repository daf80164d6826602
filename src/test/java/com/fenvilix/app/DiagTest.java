/*
 * Checks that process exits reported by the system become stored diagnostic events, with details
 * parsed from their traces, and are later posted to the server together with the player's account.
 * Native crash traces are built here as tombstones encoded by hand in the protobuf wire format;
 * ANR traces are plain thread dumps. The account comes from a JavaScript evaluation whose callback
 * the test answers itself, after which the events are sent and then removed.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationExitInfo;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exitReasonsAreKeptWithTheirTracesAndSentWithTheAccount() throws Exception {
        long now = System.currentTimeMillis();
        CrashTest.crash(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(now - 60_000)
                .setTraceInputStream(new ByteArrayInputStream(tombstone(1))));
        // The dump holds three threads. Only the main thread's frame lines are kept, without its
        // header or group line, and the other threads are skipped.
        CrashTest.crash(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(now - 30_000)
                .setTraceInputStream(new ByteArrayInputStream(("\"Signal Catcher\"\n"
                        + "  at x.Y.z(Y.java:1)\n\n"
                        + "\"main\" prio=5 tid=1 Native\n  | group=\"main\"\n"
                        + "  at com.example.Main.loop(Main.java:10)\n  native: #01 libc.so\n\n"
                        + "\"other\"\n  at x.Y.w(Y.java:2)\n").getBytes(StandardCharsets.UTF_8))));
        GameServer server = Shell.serve(tmp);
        try {
            MainActivity a = Shell.start().get();
            // The native crash, added first and older, is event 0, and the ANR is event 1.
            JSONObject crash = Shell.events(a).getJSONObject(0);
            assertEquals("crash_native", crash.getString("reason"));
            // The signal is given as its name and code name joined by " / ", and faultAddr as the
            // fault address in hex.
            assertEquals("SIGSEGV / SEGV_MAPERR", crash.getString("signal"));
            assertEquals("0xdead", crash.getString("faultAddr"));
            assertEquals("RenderThread", crash.getString("crashThread"));
            // A frame is written as its index, the library's file name without its path, the hex
            // pc, and then function+offset: pc 0x1234, draw, offset 16.
            assertEquals("#00 libgame.so+0x1234 (draw+16)",
                    crash.getJSONArray("frames").getString(0));
            JSONArray anr = Shell.events(a).getJSONObject(1).getJSONArray("frames");
            assertEquals("[\"at com.example.Main.loop(Main.java:10)\",\"native: #01 libc.so\"]",
                    anr.toString());

            Browser.open(a);
            // Nothing is sent within 14 s of opening the page; by 15 s the page has been asked,
            // through localStorage, for the account.
            Shell.idleFor(14_000);
            assertTrue(server.diagBodies().isEmpty());
            Shell.idleFor(1_000);
            String script = shadowOf(Browser.game(a)).getLastEvaluatedJavascript();
            assertTrue(script.contains("localStorage"));
            // The test answers the evaluation itself; the returned "4321" becomes account 4321 in
            // the posted body.
            shadowOf(Browser.game(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("4321");
            Shell.waitFor(() -> !server.diagBodies().isEmpty());
            JSONObject sent = new JSONObject(server.diagBodies().get(0));
            assertEquals(4321, sent.getLong("account"));
            assertEquals("crash_native", sent.getJSONArray("events").getJSONObject(0)
                    .getString("reason"));
            // After a successful send the stored events are cleared.
            Shell.waitFor(() -> eventsGone(a));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theCrashedThreadIsFoundAfterSixtyFourOthers() throws Exception {
        CrashTest.crash(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(System.currentTimeMillis() - 60_000)
                .setTraceInputStream(new ByteArrayInputStream(tombstone(64))));
        GameServer server = Shell.serve(tmp);
        try {
            JSONObject crash = Shell.events(Shell.start().get()).getJSONObject(0);
            assertEquals("RenderThread", crash.getString("crashThread"));
            assertEquals(1, crash.getJSONArray("frames").length());
        } finally {
            server.stop();
        }
    }

    private static boolean eventsGone(MainActivity a) {
        // Polled by waitFor, so a failure to read the events counts as not yet gone instead of
        // ending the wait with an exception.
        try {
            return Shell.events(a).length() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** A native crash's tombstone: other threads, then the crashed thread 42 with one frame. */
    private static byte[] tombstone(int others) {
        // Signal fields; 0xdead is what the activity later reports as faultAddr.
        byte[] signal = cat(varint(1, 11), text(2, "SIGSEGV"), text(4, "SEGV_MAPERR"),
                varint(8, 1), varint(9, 0xdead));
        // A frame with pc 0x1234, function draw, offset 16 and the library's full path.
        byte[] frame = cat(varint(1, 0x1234), text(4, "draw"), varint(5, 16),
                text(6, "/data/app/lib/arm64/libgame.so"));
        byte[] thread = cat(varint(1, 42), text(2, "RenderThread"), bytes(4, frame));
        // Field 6 holds 42, the tid of the crashed thread. Threads follow as field-16 entries,
        // each a key (field 1) and a thread message (field 2), and the crashed thread is appended
        // after all the others.
        byte[] out = cat(varint(6, 42), bytes(10, signal));
        // The other threads take tids from 100 upward, so none of them clashes with 42.
        for (int tid = 100; tid < 100 + others; tid++) {
            byte[] other = cat(varint(1, tid), text(2, "main"));
            out = cat(out, bytes(16, cat(varint(1, tid), bytes(2, other))));
        }
        return cat(out, bytes(16, cat(varint(1, 42), bytes(2, thread))));
    }

    /**
     * The key is field << 3 with wire type 0. For example, field 6 with value 42 gives the bytes
     * 0x30 0x2a.
     */
    private static byte[] varint(int field, long value) {
        return cat(raw(field << 3), raw(value));
    }

    private static byte[] text(int field, String s) {
        return bytes(field, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wire type 2, length-delimited: the key, then the byte count, then the bytes. Field 16 gives
     * key 130, which raw writes as 0x82 0x01.
     */
    private static byte[] bytes(int field, byte[] b) {
        return cat(raw(field << 3 | 2), raw(b.length), b);
    }

    private static byte[] raw(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Base-128 varint: seven bits at a time, low bits first, with the high bit set on each
        // byte except the last. For example, 0x1234 (4660) gives 0xb4 then 0x24.
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
