/*
 * Reports whether the current process is in the foreground by filling a RunningAppProcessInfo
 * through getMyMemoryState and comparing its importance with IMPORTANCE_FOREGROUND.
 */
package com.rallalia.zjmediaplayer.utils;

import android.app.ActivityManager;

public class AppStateHelper {
    /**
     * 当前进程是否在前台
     */
    public static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
