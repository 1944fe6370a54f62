/*
 * Checks a single permission for the given context with checkSelfPermission, returning true only
 * when it is granted.
 */
package com.rallalia.zjmediaplayer.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * 是否已获得权限
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
