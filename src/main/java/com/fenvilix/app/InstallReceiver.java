package com.fenvilix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

// The result of PackageInstaller.commit comes back here: the system sends it
// either when the install is done, when the user has to confirm it
// (STATUS_PENDING_USER_ACTION), or when it fails.
public final class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A missing status reads as STATUS_FAILURE, so a malformed broadcast takes the failure
        // path rather than being treated as success.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Null when no activity is running; the toast then stands in for its failure handling.
        MainActivity m = MainActivity.running();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra; older releases only have the untyped
            // form.
            Intent confirm = Build.VERSION.SDK_INT >= 33
                    ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : legacyExtra(i);
            if (confirm != null) {
                // A receiver has no activity task of its own, so starting the confirmation page
                // needs NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(confirm);
            }
            // The confirmation page now owns the foreground.
            if (m != null) m.onInstallerShown();
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // Success needs no handling here.
            String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // An abort is the user declining, so with no running activity it shows no toast.
            boolean aborted = status == PackageInstaller.STATUS_FAILURE_ABORTED;
            if (m != null) m.onInstallFailed(msg, aborted);
            else if (!aborted) Toast.makeText(c, "The update was not installed"
                    + (msg != null ? ": " + msg : "."), Toast.LENGTH_LONG).show();
        }
    }

    // Deprecated on API 33+, still the only way to read the extra below 33.
    @SuppressWarnings("deprecation")
    private static Intent legacyExtra(Intent i) {
        return i.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
