/*
 * Declares the native entry points for pushing audio to an RTMP address. Init returns a handle
 * that every other call takes as its address argument, and Release ends that handle. The
 * ZJMediaPlayer library is loaded when the class initializes; a load failure is only logged.
 */
package com.rallalia.zjmediaplayer;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.Listener.ZJAudioRtmpTalkerListener;

/**
 * 推流JNI
 */
public class ZJMediaPusherJni {
    public static native long Init();
    public static native void Release(long address);
    public static native void SetListener(long address, ZJAudioRtmpTalkerListener listener);
    public static native int StartTalk(long address, String rtmpUrl, int audioSampleRate, int channels, int bitrate);
    public static native void StopTalk(long address);
    public static native boolean IsTalking(long address);
    public static native void SendAudioData(long address, byte[] audioData);

    static {
        try {
            System.loadLibrary("ZJMediaPlayer");
        }
        catch(UnsatisfiedLinkError ule) {
            ZJLog.d(ule.getMessage());
        }
    }
}
