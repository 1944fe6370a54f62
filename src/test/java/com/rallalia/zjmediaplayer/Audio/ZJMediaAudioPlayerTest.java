/*
 * Tests ZJMediaAudioPlayer, which plays PCM on an AudioTrack built for the data's sample rate and
 * channel count. The tests check three things. Data plays only between start and stop while not
 * muted. Two-channel data gets a stereo track. The free-hands speaker choice takes effect once a
 * track exists, goes back to the default when a new track is built, and a later change applies at
 * once.
 */
package com.rallalia.zjmediaplayer.Audio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.rallalia.zjmediaplayer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ZJMediaAudioPlayerTest {
    private final ZJMediaAudioPlayer player = new ZJMediaAudioPlayer();

    @Test
    public void playsPcmOnlyWhileStartedAndNotMuted() {
        // Four loads of 100 bytes: before start, after start, while muted and after stop; only the
        // second must reach the speaker, giving 100.
        AtomicLong played = Host.speaker();
        player.loadPcmData(new byte[100], 8000, 1);
        player.start();
        player.loadPcmData(new byte[100], 8000, 1);
        // mMute is set directly as a field, which the test can reach because it shares the
        // player's package.
        player.mMute = true;
        player.loadPcmData(new byte[100], 8000, 1);
        player.mMute = false;
        player.stop();
        player.loadPcmData(new byte[100], 8000, 1);
        assertEquals(100, played.get());
    }

    @Test
    public void stereoPcmPlaysOnAStereoTrack() {
        List<Integer> channels = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> channels.add(track.getChannelCount()));
        player.start();
        player.loadPcmData(new byte[100], 8000, 2);
        assertEquals(asList(2), channels);
    }

    @Test
    public void freeHandsChoiceWaitsForTheTrackAndIsAppliedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ZJAudioSessionManager.shared().setContext(app);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        player.setCloseFreeHandsSpeaker(true);
        // No track exists yet, so the choice is expected to leave the mode unchanged.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        player.start();
        player.loadPcmData(new byte[100], 8000, 1);
        // The first load builds the track, and the stored choice is applied then: communication
        // mode with the speaker off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        player.loadPcmData(new byte[100], 16000, 1); // a new track, back to the default
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        player.setCloseFreeHandsSpeaker(false);
        // Communication mode with the speakerphone on matches the VOIPSpeaker route in
        // ZJAudioSessionManagerTest.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
    }
}
