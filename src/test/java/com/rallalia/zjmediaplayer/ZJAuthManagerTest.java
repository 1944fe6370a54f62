/*
 * Tests ZJAuthManager. It expects the licence key and secret used here to be refused, with
 * isAuthOK false. It expects isDebugMode to follow the FLAG_DEBUGGABLE bit of the host app's
 * ApplicationInfo. It also checks that openDebugMode reaches the recording ShadowZJAuthManager.
 */
package com.rallalia.zjmediaplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZJAuthManagerTest {
    @Test
    public void licenceIsRefusedAndDebugModeFollowsTheHostApp() {
        Application app = RuntimeEnvironment.getApplication();
        ZJAuthManager auth = ZJAuthManager.shared();
        assertFalse(auth.config(app, "key", "secret"));
        assertFalse(auth.isAuthOK());
        assertFalse(auth.isDebugMode());
        // The flag is set on the package manager's live package info after the first check, so
        // isDebugMode must read it on every call, not once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(auth.isDebugMode());
        auth.openDebugMode();
        // ShadowZJAuthManager sets this static flag when openDebugMode reaches it.
        assertTrue(ShadowZJAuthManager.debugModeOpened);
    }
}
