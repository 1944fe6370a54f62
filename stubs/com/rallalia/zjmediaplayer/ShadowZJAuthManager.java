package com.rallalia.zjmediaplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licence check of the native engine libZJMediaPlayer and its licence server,
 * neither of which is part of this project: a Robolectric shadow of ZJAuthManager's natives. It
 * always refuses.
 */
@Implements(ZJAuthManager.class)
public class ShadowZJAuthManager {
    /** Set once the library has asked the engine to open its debug mode. */
    public static boolean debugModeOpened;

    @Implementation
    protected static boolean jniConfig(String key, String secret) {
        return false;
    }

    @Implementation
    protected static void jniOpenDebugMode(ZJAuthManager manager) {
        debugModeOpened = true;
    }

    @Implementation
    protected static boolean jniIsAuthOK(ZJAuthManager manager) {
        return false;
    }
}
