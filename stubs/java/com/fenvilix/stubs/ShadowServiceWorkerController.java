package com.fenvilix.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which
 * Robolectric lacks (getInstance() throws there): a controller whose settings
 * work and which keeps the ServiceWorkerClient the app sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    /** The client the app set last: the service worker's requests go through it. */
    public static ServiceWorkerClient client() {
        return INSTANCE.client;
    }

    private static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // The client is only stored here. The real controller hands it to the engine, whose
            // service worker fetches then go through it.
            this.client = client;
        }
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        /**
         * Starts at 0. The real settings report WebSettings.LOAD_DEFAULT (-1) until the mode is
         * set.
         */
        private int cacheMode;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetwork;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetwork = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
    }
}
