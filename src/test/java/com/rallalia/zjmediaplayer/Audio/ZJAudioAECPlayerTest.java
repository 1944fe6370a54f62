/*
 * Tests ZJAudioAECPlayer, which plays PCM and can capture from the microphone alongside. Every
 * test grants RECORD_AUDIO, installs the Host microphone and gives the player the application
 * context before any call. The tests check three things. Bytes reach the speaker at once, and
 * capture stops delivering after stop. Stereo PCM gets a stereo track. When only one side is
 * configured, playback and capture take each other's format.
 */
package com.rallalia.zjmediaplayer.Audio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.rallalia.zjmediaplayer.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ZJAudioAECPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test method, so each test starts with a fresh
     * player.
     */
    private final ZJAudioAECPlayer player = new ZJAudioAECPlayer();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The Host microphone fills every read with 1s and takes about 5 ms per read, so capture
        // has data to deliver.
        Host.microphone();
        player.setContext(app);
    }

    @Test
    public void playsPcmWithCaptureBesideIt() throws Exception {
        AtomicLong played = Host.speaker(), captured = new AtomicLong();
        player.configCollect(8000, 1, 0);
        player.setOnAudioRecordListener((data, pts) -> captured.addAndGet(data.length));
        player.setEnableAec(true);
        player.start();
        player.loadPcmData(new byte[320], 8000, 1);
        // The write counts as soon as loadPcmData returns: all 320 bytes are expected on the
        // speaker with no waiting.
        assertEquals(320, played.get());
        // Capture delivers on its own thread, so the test polls, for up to 500 times 10 ms, until
        // data arrives.
        Host.await(() -> captured.get() > 0);
        player.stop();
        long total = captured.get();
        // Waiting 30 ms spans several 5 ms microphone reads, so a capture loop still running after
        // stop would raise the total.
        Thread.sleep(30);
        assertEquals(total, captured.get());
        assertFalse(player.isPlaying());
    }

    @Test
    public void stereoPcmPlaysOnAStereoTrack() {
        List<Integer> channels = new ArrayList<>();
        // Records the channel count of every track that gets written to, so the assertion shows
        // both how many writes there were and their channel counts.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> channels.add(track.getChannelCount()));
        player.configPlay(16000, 2);
        player.start();
        player.loadPcmData(new byte[320], 16000, 2);
        assertEquals(asList(2), channels);
    }

    @Test
    public void playAndCaptureFallBackOnEachOthersFormat() {
        // Only capture is configured here, at 8000 Hz mono.
        player.configCollect(8000, 1, 0);
        player.start(); // play takes the capture format
        assertEquals(asList(8000, 1), asList(player.getPlaySampleRate(), player.getPlayChannels()));
        player.stop();

        player.configPlay(16000, 2);
        player.start(); // no AEC and no capture configured: no capture
        // A collect sample rate of 0 means no capture was set up.
        assertEquals(0, player.getCollectSampleRate());
        player.setEnableAec(true);
        // AEC is turned on between starts, so the next start must also capture and has only the
        // play format to use.
        player.stopPlay();
        player.start(); // capture takes the play format
        assertEquals(asList(16000, 2), asList(player.getCollectSampleRate(), player.getCollectChannels()));
        player.loadPcmData(new byte[320], 44100, 1); // a new format restarts capture at it
        assertEquals(asList(44100, 1), asList(player.getCollectSampleRate(), player.getCollectChannels()));
        player.stop();
    }
}
