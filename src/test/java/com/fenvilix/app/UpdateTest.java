package com.fenvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.fenvilix.stubs.Browser;
import com.fenvilix.stubs.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder per test holds the game copy, so a changed file such as the damaged APK stays
     * in one test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameServer server;
    private File game;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aNewerVersionIsOfferedCommittedAndTheInstallersAnswersComeBack() throws Exception {
        MainActivity a = offered(true).get();
        Browser.press(a, "ok");
        // The OK press starts the download, and a session in the package installer shows it
        // reached the install step.
        Shell.waitFor(() -> installer(a).getAllSessions().size() == 1);
        // Robolectric answers a commit with no status, which reads as a failure.
        Shell.waitFor(() -> "update-failed".equals(Shell.overlay(a).currentId()));
        Browser.press(a, "ok");
        assertFalse(Shell.overlay(a).showing());

        // From here the test feeds InstallReceiver its answers by hand, one status at a time,
        // instead of waiting on the installer.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A screen is put up first so that the pending-user-action answer can be seen taking it
        // down.
        Shell.overlay(a).show(ShellOverlay.screen("loading", "update-download"));
        answer(a, PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(Shell.overlay(a).showing());
        answer(a, PackageInstaller.STATUS_FAILURE_STORAGE, "no space", null);
        assertTrue(Browser.screen(a).contains("The update was not installed: no space"));
        answer(a, PackageInstaller.STATUS_FAILURE_ABORTED, "declined", null);
        assertFalse(Shell.overlay(a).showing());
    }

    @Test
    public void withInstallsNotAllowedTheSystemPageOpensAndTheInstallGoesOnOnceAllowed()
            throws Exception {
        ActivityController<MainActivity> c = offered(false);
        MainActivity a = c.get();
        Browser.press(a, "ok");
        // Polls, because the settings page may only be started once posted work has run.
        Shell.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.getAction());
        assertEquals("package:com.fenvilix.app", page.getDataString());
        assertTrue(installer(a).getAllSessions().isEmpty());
        // Granting the permission and then pausing and resuming stands for the user coming back
        // from the settings page, and the session count shows the install went on.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertEquals(1, installer(a).getAllSessions().size());
    }

    @Test
    public void anApkWithTheWrongSha256IsNotInstalled() throws Exception {
        MainActivity a = offered(true).get();
        File apk = new File(game, "android/app.apk");
        byte[] data = Files.readAllBytes(apk.toPath());
        // The offer, with the original file's sha256, was fetched in offered() before this flip.
        // The download now gets different bytes, so its digest no longer matches.
        data[0] ^= 1;
        Files.write(apk.toPath(), data);
        Browser.press(a, "ok");
        Shell.waitFor(() -> "update-failed".equals(Shell.overlay(a).currentId()));
        assertTrue(Browser.screen(a).contains("damaged"));
        assertTrue(installer(a).getAllSessions().isEmpty());
    }

    @Test
    public void aVersionThatIsNotNewerIsNotOffered() throws Exception {
        game = Shell.game(tmp.newFolder());
        // versionCode 5, named 1.0.4, which this test expects not to be newer than the installed
        // app.
        Files.writeString(new File(game, "android/version.json").toPath(),
                "{\"versionCode\": 5, \"versionName\": \"1.0.4\", \"file\": \"app.apk\"}");
        server = Shell.serve(game);
        MainActivity a = Shell.start().get();
        Browser.open(a);
        // With no offer there is no screen to wait for, so the test waits for the dg-update thread
        // to end.
        Shell.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("dg-update")));
        // A short idle runs anything that thread posted back before the overlay is checked.
        Shell.idleFor(10);
        assertFalse(Shell.overlay(a).showing());
    }

    /** Booted with version 1.0.5 on the server; its offer is in front. */
    private ActivityController<MainActivity> offered(boolean installsAllowed) throws Exception {
        game = Shell.game(tmp.newFolder());
        server = Shell.serve(game);
        ActivityController<MainActivity> c = Shell.start();
        // Set before Browser.open, which starts the update check.
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        Browser.open(c.get());
        Shell.waitFor(() -> "update".equals(Shell.overlay(c.get()).currentId()));
        assertTrue(Browser.screen(c.get()).contains("Version 1.0.5"));
        return c;
    }

    /** The installer's answer, broadcast to InstallReceiver as the manifest registers it. */
    private static void answer(MainActivity a, int status, String message, Intent confirm) {
        // The explicit component sends the broadcast straight to InstallReceiver.
        a.sendBroadcast(new Intent(a, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // The receiver's work, and what it posts to the UI thread, runs during this idle.
        Shell.idleFor(10);
    }

    private static PackageInstaller installer(MainActivity a) {
        return a.getPackageManager().getPackageInstaller();
    }
}
