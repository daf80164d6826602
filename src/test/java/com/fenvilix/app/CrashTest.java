/*
 * Checks how recent native crashes of the app's foreground process lead to a safe-graphics mode.
 * Before each test, two native-crash exits are added to the shadow ActivityManager; they are 30
 * and 5 minutes old, and the activity reads them at start and asks about compatibility mode.
 * Accepting gives safe-mode level 2 and is not asked again. Declining gives level 1. The bridge
 * can switch between the two levels later.
 */
package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;

    @Before
    public void twoNativeCrashesWithinTheHour() throws Exception {
        server = Shell.serve(tmp);
        long now = System.currentTimeMillis();
        // Both exits lie within the last hour: 30 × 60,000 = 1,800,000 ms and 5 × 60,000 = 300,000
        // ms before now.
        crash(now - 30 * 60_000);
        crash(now - 5 * 60_000);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void compatibilityModeAcceptedGivesLevelTwoAndIsNotAskedAgain() throws Exception {
        MainActivity a = Shell.start().get();
        assertEquals("compat", Shell.overlay(a).currentId());
        Browser.press(a, "ok");
        // The served page carries the safeMode object inline, here with level 2.
        assertTrue(Browser.open(a).html.contains("safeMode:{\"level\":2,"));
        assertTrue(Browser.screen(a).contains("Compatibility mode is on"));
        MainActivity next = Shell.start().get();
        // The next start loads the game URL directly.
        assertEquals("https://play.racing.example/",
                shadowOf(Browser.game(next)).getLastLoadedUrl());
        MainActivity.Bridge bridge = Shell.bridge(next);
        // Turning compatibility off from the page gives level 1, not 0.
        bridge.setCompatibilityMode(false);
        assertEquals(1, new JSONObject(bridge.safeMode()).getInt("level"));
    }

    @Test
    public void notNowGivesLevelOneAndTheSafeGraphicsNotice() throws Exception {
        MainActivity a = Shell.start().get();
        Browser.press(a, "cancel");
        assertTrue(Browser.open(a).html.contains("safeMode:{\"level\":1,"));
        assertTrue(Browser.screen(a).contains("safe graphics (Low)"));
        Shell.bridge(a).setCompatibilityMode(true);
        assertEquals(2, new JSONObject(Shell.bridge(a).safeMode()).getInt("level"));
    }

    /** A native crash of the app's process in front, as the system reports it. */
    static void crash(long at) {
        crash(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(at));
    }

    /**
     * Fills in what both overloads share: the app's process name, foreground importance and a pid.
     * It then adds the exit to the shadow ActivityManager for the activity to read at start.
     */
    static void crash(ApplicationExitInfoBuilder exit) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(exit.setProcessName("com.fenvilix.app")
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setPid(4321).build());
    }
}
