package com.rallalia.zjmediaplayer;

import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_PLAY_STATUS_FAILED;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_PLAY_STATUS_PREPARE;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_PLAY_STATUS_START;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_PLAY_STATUS_STOP;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_COMPLETE;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_FAILED;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_PATH_INVALID;
import static com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_START;

import android.os.SystemClock;
import android.view.Surface;

import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerHandleVideoDataListener;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;
import com.rallalia.zjmediaplayer.Video.ZJGLMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native engine libZJMediaPlayer, which is not part of this project: a Robolectric
 * shadow of ZJMediaStreamPlayerJni. Each address is one player that keeps what the library hands it
 * and calls back into the library as the engine does: play statuses to the listener given to
 * SetListener, PCM to the player's loadMediaAudioData, frames to the video data listener. It decodes
 * only PCM (raw frames of type ZJ_MEDIA_TYPE_PCM and PCM WAV files), writes the frames it plays, or
 * those given to RecordAudio, to the record file as they are, and has no network client.
 */
@Implements(ZJMediaStreamPlayerJni.class)
public class ShadowZJMediaStreamPlayerJni {
    /** One native player. */
    public static class Engine {
        public ZJMediaStreamPlayer player;
        public ZJMediaPlayerListener listener;
        public ZJMediaPlayerHandleVideoDataListener videoDataListener;
        public ZJMediaStreamConfig config;
        public boolean audioOpen = true, videoOpen = true, paused;
        /** The other settings, by the name of the call that gave them. */
        public final Map<String, List<Object>> settings = new HashMap<>();
        public final Map<String, String> formatOptions = new HashMap<>();
        public ZJGLMonitor monitor;
        public Surface surface;
        public int surfaceFormat, surfaceWidth, surfaceHeight;
        public int videoFrames;
        public long fileDurationMs;
        FileOutputStream record;
        String recordPath;
        boolean recordPlayedAudio;
        long recordStart;
    }

    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private static long nextAddress = 1;

    public static Engine engine(long address) {
        return engines.get(address);
    }

    /** An unknown address gets a player that is thrown away, so a call on it has no effect. */
    private static Engine get(long address) {
        Engine e = engines.get(address);
        return e != null ? e : new Engine();
    }

    private static void keep(long address, String name, Object... values) {
        get(address).settings.put(name, Arrays.asList(values));
    }

    private static void status(Engine e, int status) {
        if (e.listener != null) e.listener.didMediaPlayerPlay(e.player, status, 0);
    }

    private static void recordStatus(Engine e, int status, String path) {
        if (e.listener != null) e.listener.didMediaPlayerRecord(e.player, status, path, 0);
    }

    private static void write(Engine e, byte[] data) {
        try {
            if (e.record != null) e.record.write(data);
        } catch (IOException x) {
            recordStatus(e, ZJ_MEDIA_RECORD_STATUS_FAILED, e.recordPath);
        }
    }

    /** Plays decoded PCM: records it when asked to, and hands it to the player's loadMediaAudioData. */
    private static void play(Engine e, byte[] pcm, int sampleRate, int channels) {
        if (e.recordPlayedAudio) write(e, pcm);
        if (e.player == null) return;
        try {
            Method load = ZJMediaStreamPlayer.class.getDeclaredMethod("loadMediaAudioData", byte[].class, int.class, int.class);
            load.setAccessible(true);
            load.invoke(e.player, pcm, sampleRate, channels);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    @Implementation
    protected static long InitStreamPlayer() {
        long address = nextAddress++;
        engines.put(address, new Engine());
        return address;
    }

    @Implementation
    protected static boolean Release(long address) {
        StopRecord(address);
        return engines.remove(address) != null;
    }

    @Implementation
    protected static void SetBackGroundState(long address, boolean isBackground) {
        keep(address, "SetBackGroundState", isBackground);
    }

    @Implementation
    protected static void SetListener(ZJMediaStreamPlayer streamPlayer, long address, ZJMediaPlayerListener listener) {
        get(address).player = streamPlayer;
        get(address).listener = listener;
    }

    @Implementation
    protected static void SetVideoDataListener(ZJMediaStreamPlayer streamPlayer, long address, ZJMediaPlayerHandleVideoDataListener listener) {
        get(address).player = streamPlayer;
        get(address).videoDataListener = listener;
    }

    @Implementation
    protected static void Config(long address, ZJMediaStreamConfig config) {
        get(address).config = config;
    }

    @Implementation
    protected static boolean Start(long address) {
        status(get(address), ZJ_MEDIA_PLAY_STATUS_PREPARE);
        status(get(address), ZJ_MEDIA_PLAY_STATUS_START);
        return true;
    }

    @Implementation
    protected static void Stop(long address) {
        status(get(address), ZJ_MEDIA_PLAY_STATUS_STOP);
    }

    @Implementation
    protected static void OpenVideo(long address) {
        get(address).videoOpen = true;
    }

    @Implementation
    protected static void OpenAudio(long address) {
        get(address).audioOpen = true;
    }

    @Implementation
    protected static void CloseVideo(long address) {
        get(address).videoOpen = false;
    }

    @Implementation
    protected static void CloseAudio(long address) {
        get(address).audioOpen = false;
    }

    @Implementation
    protected static void PlayVideo(long address, byte[] videoData, long timestamp) {
        Engine e = get(address);
        if (!e.videoOpen) return;
        if (e.videoDataListener != null) e.videoDataListener.didMediaPlayerHandleVideoData(e.player, videoData, timestamp);
        write(e, videoData);
        ZJMediaStatisticalInfo info = new ZJMediaStatisticalInfo();
        info.setVideoTotalFrame(++e.videoFrames);
        info.setTimestamp(timestamp);
        if (e.listener != null) e.listener.didMediaPlayerStatisticalInfo(e.player, info);
    }

    /** Only PCM can be decoded here; other audio types are dropped. */
    @Implementation
    protected static void PlayAudio(long address, byte[] audioData, long timestamp) {
        Engine e = get(address);
        if (!e.audioOpen || e.config == null || e.config.audioMediaType != ZJMediaStreamConfig.ZJ_MEDIA_TYPE_PCM) return;
        play(e, audioData, e.config.audioSampleRate, e.config.audioChannels);
    }

    @Implementation
    protected static void ClearVideoBuffer(long address) {
        keep(address, "ClearVideoBuffer");
    }

    @Implementation
    protected static void ClearAudioBuffer(long address) {
        keep(address, "ClearAudioBuffer");
    }

    @Implementation
    protected static void SetMediaCacheTime(long address, double minCache, double maxCache) {
        keep(address, "SetMediaCacheTime", minCache, maxCache);
    }

    @Implementation
    protected static void SetDenoiseLevel(long address, int nLevel, double nGainVolume) {
        keep(address, "SetDenoiseLevel", nLevel, nGainVolume);
    }

    @Implementation
    protected static void SetMediaSyncMode(long address, boolean sync) {
        keep(address, "SetMediaSyncMode", sync);
    }

    @Implementation
    protected static boolean StartRecord(long address, String recordFilePath, boolean isPlayAudio) {
        Engine e = get(address);
        try {
            e.record = new FileOutputStream(recordFilePath);
        } catch (IOException x) {
            recordStatus(e, ZJ_MEDIA_RECORD_STATUS_PATH_INVALID, recordFilePath);
            return false;
        }
        e.recordPath = recordFilePath;
        e.recordPlayedAudio = isPlayAudio;
        e.recordStart = SystemClock.uptimeMillis();
        recordStatus(e, ZJ_MEDIA_RECORD_STATUS_START, recordFilePath);
        return true;
    }

    @Implementation
    protected static boolean StopRecord(long address) {
        Engine e = get(address);
        if (e.record == null) return false;
        try {
            e.record.close();
        } catch (IOException x) {
            recordStatus(e, ZJ_MEDIA_RECORD_STATUS_FAILED, e.recordPath);
        }
        e.record = null;
        e.recordPlayedAudio = false;
        recordStatus(e, ZJ_MEDIA_RECORD_STATUS_COMPLETE, e.recordPath);
        return true;
    }

    @Implementation
    protected static boolean IsRecording(long address) {
        return get(address).record != null;
    }

    @Implementation
    protected static long GetRecordDuration(long address) {
        Engine e = get(address);
        return e.record == null ? 0 : SystemClock.uptimeMillis() - e.recordStart;
    }

    @Implementation
    protected static void RecordAudio(long address, byte[] audioData, long timestamp) {
        Engine e = get(address);
        if (!e.recordPlayedAudio) write(e, audioData);
    }

    @Implementation
    protected static void SetOptFormtParam(long address, int key, String param, String value) {
        get(address).formatOptions.put(param, value);
    }

    /**
     * A PCM WAV file is played whole: status 1, 2, its samples in frames of 1024, then 6. Any other
     * file, and any address, fails with 7 after status 1.
     */
    @Implementation
    protected static void StartURL(long address, String url, boolean isFileURL) {
        Engine e = get(address);
        status(e, ZJ_MEDIA_PLAY_STATUS_PREPARE);
        ByteBuffer wav = null;
        try {
            if (isFileURL) wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(url))).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException x) {
            wav = null;
        }
        if (wav == null || wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            status(e, ZJ_MEDIA_PLAY_STATUS_FAILED);
            return;
        }
        // RIFF chunks: "fmt " gives the format, "data" the samples.
        int channels = 0, sampleRate = 0, blockAlign = 0, pos = 12;
        while (pos + 8 <= wav.limit()) {
            int id = wav.getInt(pos), size = wav.getInt(pos + 4);
            if (id == 0x20746d66 && wav.getShort(pos + 8) == 1 && wav.getShort(pos + 22) == 16) {
                channels = wav.getShort(pos + 10);
                sampleRate = wav.getInt(pos + 12);
                blockAlign = wav.getShort(pos + 20);
            } else if (id == 0x61746164 && blockAlign > 0) {
                int end = Math.min(wav.limit(), pos + 8 + size);
                e.fileDurationMs = (end - pos - 8) / blockAlign * 1000L / sampleRate;
                status(e, ZJ_MEDIA_PLAY_STATUS_START);
                for (int at = pos + 8; at < end; at += 1024 * blockAlign) {
                    play(e, Arrays.copyOfRange(wav.array(), at, Math.min(end, at + 1024 * blockAlign)), sampleRate, channels);
                }
                status(e, ZJ_MEDIA_PLAY_STATUS_STOP);
                return;
            }
            pos += 8 + size + (size & 1);
        }
        status(e, ZJ_MEDIA_PLAY_STATUS_FAILED);
    }

    @Implementation
    protected static void Pause(long address) {
        get(address).paused = true;
    }

    @Implementation
    protected static void Resume(long address) {
        get(address).paused = false;
    }

    @Implementation
    protected static boolean Seek(long address, int msTime) {
        return msTime >= 0 && msTime <= get(address).fileDurationMs;
    }

    @Implementation
    protected static void SetSniffAllEnable(long address, boolean bSniffAll) {
        keep(address, "SetSniffAllEnable", bSniffAll);
    }

    @Implementation
    protected static void SetPreCacheDuration(long address, int msDuration) {
        keep(address, "SetPreCacheDuration", msDuration);
    }

    @Implementation
    protected static void SetSurface(long address, ZJGLMonitor glMonitor, Surface surface) {
        get(address).monitor = glMonitor;
        get(address).surface = surface;
    }

    @Implementation
    protected static void UpdateSurface(long address, Surface surface, int format, int width, int height) {
        Engine e = get(address);
        e.surface = surface;
        e.surfaceFormat = format;
        e.surfaceWidth = width;
        e.surfaceHeight = height;
    }
}
