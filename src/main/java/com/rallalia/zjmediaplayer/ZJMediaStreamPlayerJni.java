/*
 * Declares the native entry points of the stream player. InitStreamPlayer returns a long handle,
 * and every other method takes that handle as its address argument; Release ends it. The methods
 * cover lifecycle and listeners, raw audio and video input, recording, URL or file playback, and
 * rendering to a Surface or ZJGLMonitor. The ZJMediaPlayer library is loaded when the class
 * initializes, and a load failure is only logged.
 */
package com.rallalia.zjmediaplayer;

import android.view.Surface;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerHandleVideoDataListener;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;
import com.rallalia.zjmediaplayer.Video.ZJGLMonitor;

/**
 * 流播放器JNI
 */
public class ZJMediaStreamPlayerJni {
    public static native long InitStreamPlayer();
    public static native boolean Release(long address);
    public static native void SetBackGroundState(long address, boolean isBackground);
    /**
     * Takes the owning player as well as the handle; the stream player passes its private
     * listener, or null to detach.
     */
    public static native void SetListener(ZJMediaStreamPlayer streamPlayer, long address, ZJMediaPlayerListener listener);
    public static native void SetVideoDataListener(ZJMediaStreamPlayer streamPlayer, long address, ZJMediaPlayerHandleVideoDataListener listener);
    public static native void Config(long address, ZJMediaStreamConfig config);
    public static native boolean Start(long address);
    public static native void Stop(long address);
    public static native void OpenVideo(long address);
    public static native void OpenAudio(long address);
    public static native void CloseVideo(long address);
    public static native void CloseAudio(long address);
    public static native void PlayVideo(long address, byte[] videoData, long timestamp);
    public static native void PlayAudio(long address, byte[] audioData, long timestamp);
    public static native void ClearVideoBuffer(long address);
    public static native void ClearAudioBuffer(long address);
    public static native void SetMediaCacheTime(long address, double minCache, double maxCache);
    public static native void SetDenoiseLevel(long address, int nLevel, double nGainVolume);
    public static native void SetMediaSyncMode(long address, boolean sync);
    /**
     * isPlayAudio is false when the stream player collects from the microphone, and that audio
     * arrives through RecordAudio.
     */
    public static native boolean StartRecord(long address, String recordFilePath, boolean isPlayAudio);
    public static native boolean StopRecord(long address);
    public static native boolean IsRecording(long address);
    public static native long GetRecordDuration(long address);
    public static native void RecordAudio(long address, byte[] audioData, long timestamp);

    /**
     * Called once per stored option, or once with empty strings after the options were cleared.
     */
    public static native void SetOptFormtParam(long address, int key, String param, String value);
    /**
     * isFileURL is true when the path exists on disk.
     */
    public static native void StartURL(long address, String url, boolean isFileURL);
    public static native void Pause(long address);
    public static native void Resume(long address);
    public static native boolean Seek(long address, int msTime);
    public static native void SetSniffAllEnable(long address, boolean bSniffAll);
    public static native void SetPreCacheDuration(long address, int msDuration);

    /**
     * A null surface detaches rendering; the stream player passes null when a surface is destroyed
     * and in removeMonitor.
     */
    public static native void SetSurface(long address, ZJGLMonitor glMonitor, Surface surface);
    public static native void UpdateSurface(long address, Surface surface, int format, int width, int height);
    public static native void SetSurfaceStop(long address, boolean isStop);
    public static native void SurfaceSnapshot(long address, ZJGLMonitor glMonitor);
    public static native void SetRatioType(long address, ZJGLMonitor glMonitor, int ratioType);
    public static native void DisplayBitmap(long address, ZJGLMonitor glMonitor, int width, int height, byte[] ydata, byte[] udata, byte[] vdata);

    static {
        try {
            System.loadLibrary("ZJMediaPlayer");
        }
        catch(UnsatisfiedLinkError ule) {
            ZJLog.d(ule.getMessage());
        }
    }
}
