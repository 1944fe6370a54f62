/*
 * Keeps one shared instance that passes an authorization key and secret to the native
 * ZJMediaPlayer library, and asks that library whether authorization succeeded or turns on its
 * debug output. The Context stored by config is used only by isDebugMode, so config must run first
 * or isDebugMode returns false. The native library is loaded when the class initializes, and a
 * load failure is only logged.
 */
package com.rallalia.zjmediaplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rallalia.zjlog.ZJLog;

public class ZJAuthManager {
    private static ZJAuthManager mInstance = null;
    /**
     * Creates the instance on first use; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized ZJAuthManager shared() {
        if (mInstance == null) {
            mInstance = new ZJAuthManager();
        }
        return mInstance;
    }

    private Context mContext = null;

    public boolean isDebugMode() {
        if (null == mContext) {
            return false;
        }

        boolean isDebug = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
            // The result comes from the debuggable flag of this app's own package; if the lookup
            // throws, isDebug stays false.
            isDebug = 0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isDebug;
    }

    public boolean config(Context context, String key, String secret) {
        mContext = context;
        // The result is whatever the native check of the key and secret returns.
        return jniConfig(key, secret);
    }

    public void openDebugMode() {
        jniOpenDebugMode(this);
    }

    public boolean isAuthOK() {
        return jniIsAuthOK(this);
    }

    public static native boolean jniConfig(String key, String secret);
    public static native void jniOpenDebugMode(ZJAuthManager manager);
    public static native boolean jniIsAuthOK(ZJAuthManager manager);

    static {
        try {
            System.loadLibrary("ZJMediaPlayer");
        }
        catch(UnsatisfiedLinkError ule) {
            ZJLog.d(ule.getMessage());
        }
    }
}
