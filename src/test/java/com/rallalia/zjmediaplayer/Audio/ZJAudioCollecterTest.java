/*
 * Tests ZJAudioCollecter, which reads the microphone and hands frames to a listener, either as raw
 * PCM through startPCM or as AAC through start. The tests check three things. Frames arrive in
 * both modes and stop once stop returns. A stereo configuration reaches the AAC encoder's input
 * format. Without RECORD_AUDIO nothing starts.
 */
package com.rallalia.zjmediaplayer.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.rallalia.zjmediaplayer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZJAudioCollecterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener adds frames from the capture thread while the test thread reads them; a
     * CopyOnWriteArrayList allows both at once without a ConcurrentModificationException.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    private ZJAudioCollecter collecter() {
        ZJAudioCollecter collecter = new ZJAudioCollecter(app);
        // Each frame is copied when stored, so the assertions see the bytes as they were delivered
        // even if the array is reused later.
        collecter.setOnAudioRecordListener((data, pts) -> frames.add(data.clone()));
        return collecter;
    }

    @Test
    public void capturesPcmAndAacForTheListenerUntilStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.microphone();
        ZJAudioCollecter pcm = collecter();
        pcm.config(8000, 1, 0);
        pcm.startPCM();
        Host.await(() -> !frames.isEmpty());
        pcm.stop();
        assertFalse(pcm.isCollecting());
        // 160 samples of 16-bit mono are 160 × 2 × 1 = 320 bytes.
        assertEquals(320, frames.get(0).length); // PCM frames are capped at 160 samples
        // The first byte is the 1 written by the Host microphone, so PCM frames carry the captured
        // bytes unchanged.
        assertEquals(1, frames.get(0)[0]);

        frames.clear();
        ZJAudioCollecter aac = collecter();
        aac.config(44100, 1, 64000);
        aac.start();
        Host.await(() -> !frames.isEmpty());
        aac.stop();
        int count = frames.size();
        // After stop, 30 ms covers several 5 ms microphone reads; the frame count must not grow.
        Thread.sleep(30);
        assertEquals(count, frames.size());
    }

    @Test
    public void stereoCaptureIsEncodedAsStereoAac() throws Exception {
        // No Host microphone is installed, because only the encoder's configuration is checked.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ZJAudioCollecter aac = collecter();
        aac.config(16000, 2, 0);
        aac.start();
        // Reflection reads the private field mAudioEncoder by name, so renaming that field breaks
        // this test.
        Field encoder = ZJAudioCollecter.class.getDeclaredField("mAudioEncoder");
        encoder.setAccessible(true);
        assertEquals(2, ((MediaCodec) encoder.get(aac)).getInputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        aac.stop();
    }

    @Test
    public void startDoesNothingWithoutRecordAudio() {
        // RECORD_AUDIO is not granted here, and the collecter is expected to stay idle and report
        // session id -1.
        ZJAudioCollecter collecter = collecter();
        collecter.startPCM();
        assertFalse(collecter.isCollecting());
        assertEquals(-1, collecter.getSessionId());
    }
}
