package com.rallalia.zjmediaplayer;

import static org.junit.Assert.assertTrue;

import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the device and the app give the tests: microphone, speaker, a listener that logs. */
public class Host {
    /** A microphone that fills each read with 1s in about 5 ms, as a real one takes its time. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 1);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Counts the bytes written to any AudioTrack. */
    public static AtomicLong speaker() {
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        return bytes;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** Logs every callback as "play 1", "stats 1 40" or "record 2 /path 0". */
    public static class Events implements ZJMediaPlayerListener {
        public final List<String> log = new ArrayList<>();

        public void didMediaPlayerPlay(ZJMediaStreamPlayer player, int status, int info) {
            log.add("play " + status);
        }

        public void didMediaPlayerStatisticalInfo(ZJMediaStreamPlayer player, ZJMediaStatisticalInfo info) {
            log.add("stats " + info.videoTotalFrame + " " + info.timestamp);
        }

        public void didMediaPlayerRecord(ZJMediaStreamPlayer player, int status, String fileName, int info) {
            log.add("record " + status + " " + fileName + " " + info);
        }
    }
}
