/*
 * Writes messages to Android's log at debug or error level under one fixed tag; String.valueOf
 * logs a null message as "null".
 */
package com.rallalia.zjlog;

import android.util.Log;

/**
 * 日志输出, tag 与 ZJAudioSessionManager 相同
 */
public class ZJLog {
    private static final String TAG = "ZJMediaPlayer";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
