package com.fenvilix.app;

// Constants that depend on how the APK is built.
final class BuildInfo {
    // The game server. It is baked in, not read at runtime.
    static final String SERVER_URL = "https://play-server.example";

    // Version of this app and build number, also handed to the game through
    // window.driftGirlsAndroid.
    static final String VERSION_NAME = "1.0.4";
    /**
     * Must be kept in step with VERSION_NAME, since the boot script gives both to the page.
     */
    static final int VERSION_CODE = 5;

    // Only for debug builds; false in every release.
    static final boolean WEBVIEW_DEBUG = false;

    private BuildInfo() {}
}
