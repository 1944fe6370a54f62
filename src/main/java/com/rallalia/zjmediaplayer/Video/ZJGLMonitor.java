/*
 * A SurfaceView the player draws on. It keeps at most one callback of its own on the holder:
 * configListener removes the previous callback before adding the new one, so repeated calls don't
 * stack callbacks, and null simply removes.
 */
package com.rallalia.zjmediaplayer.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 显示画面的控件, 播放器在它的Surface上绘制
 */
public class ZJGLMonitor extends SurfaceView {
    private SurfaceHolder.Callback mCallback = null;

    public ZJGLMonitor(Context context) {
        super(context);
    }

    public ZJGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置Surface回调, 替换之前的回调; null 表示移除
     */
    public void configListener(SurfaceHolder.Callback callback) {
        if (mCallback != null) getHolder().removeCallback(mCallback);
        mCallback = callback;
        if (callback != null) getHolder().addCallback(callback);
    }
}
