package com.rallalia.zjmediaplayer;

import com.rallalia.zjmediaplayer.Listener.ZJAudioRtmpTalkerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTMP pusher of the native engine libZJMediaPlayer, which is not part of this
 * project: a Robolectric shadow of ZJMediaPusherJni. It has no network client: it accepts rtmp://
 * urls and counts the audio bytes that a server would have received.
 */
@Implements(ZJMediaPusherJni.class)
public class ShadowZJMediaPusherJni {
    /** One native pusher. */
    public static class Pusher {
        public ZJAudioRtmpTalkerListener listener;
        public String url;
        public int sampleRate, channels, bitrate;
        public volatile boolean talking;
        public volatile long bytesSent;
    }

    private static final Map<Long, Pusher> pushers = new ConcurrentHashMap<>();
    private static long nextAddress = 1;
    /** The pusher that Init made last. */
    public static Pusher latest;

    @Implementation
    protected static long Init() {
        latest = new Pusher();
        pushers.put(nextAddress, latest);
        return nextAddress++;
    }

    @Implementation
    protected static void Release(long address) {
        StopTalk(address);
        pushers.remove(address);
    }

    @Implementation
    protected static void SetListener(long address, ZJAudioRtmpTalkerListener listener) {
        pushers.get(address).listener = listener;
    }

    @Implementation
    protected static int StartTalk(long address, String rtmpUrl, int audioSampleRate, int channels, int bitrate) {
        Pusher p = pushers.get(address);
        p.url = rtmpUrl;
        p.sampleRate = audioSampleRate;
        p.channels = channels;
        p.bitrate = bitrate;
        p.talking = rtmpUrl != null && rtmpUrl.startsWith("rtmp://");
        return p.talking ? 0 : -1;
    }

    @Implementation
    protected static void StopTalk(long address) {
        Pusher p = pushers.get(address);
        if (p != null) p.talking = false;
    }

    @Implementation
    protected static boolean IsTalking(long address) {
        Pusher p = pushers.get(address);
        return p != null && p.talking;
    }

    @Implementation
    protected static void SendAudioData(long address, byte[] audioData) {
        Pusher p = pushers.get(address);
        if (p != null && p.talking) p.bytesSent += audioData.length;
    }
}
