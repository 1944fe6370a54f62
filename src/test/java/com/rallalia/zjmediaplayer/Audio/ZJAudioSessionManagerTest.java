/*
 * Tests ZJAudioSessionManager against the Robolectric AudioManager. Because the manager comes from
 * shared(), setUp grants MODIFY_AUDIO_SETTINGS and hands it the current application before each
 * test. The tests check four things. Each session mode sets the mode, speakerphone and Bluetooth
 * SCO route. A muted music stream is raised and Off silences it. dispose restores the mode seen
 * when the context was set and releases focus and SCO. The headset queries and volume steps read
 * and change the AudioManager.
 */
package com.rallalia.zjmediaplayer.Audio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZJAudioSessionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ZJAudioSessionManager manager = ZJAudioSessionManager.shared();

    @Before
    public void setUp() {
        // Without this permission changeMode is expected to leave the route alone, as the last
        // part of the volume test shows.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        manager.setContext(app);
    }

    /** Mode, speakerphone and Bluetooth SCO after changeMode. */
    private List<Object> routeAfter(int mode) {
        manager.changeMode(mode);
        return asList(am.getMode(), am.isSpeakerphoneOn(), am.isBluetoothScoOn());
    }

    @Test
    public void changeModeRoutesEachMode() {
        // Expected routes: SpeakerHeadset is communication with SCO; Speaker and Normal are normal
        // with the speaker; VOIP is communication on the earpiece; VOIPSpeaker is communication on
        // the speaker.
        assertEquals(asList(AudioManager.MODE_IN_COMMUNICATION, false, true), routeAfter(ZJAudioSessionMode.SpeakerHeadset));
        assertEquals(asList(AudioManager.MODE_NORMAL, true, false), routeAfter(ZJAudioSessionMode.Speaker));
        assertEquals(asList(AudioManager.MODE_IN_COMMUNICATION, false, false), routeAfter(ZJAudioSessionMode.VOIP));
        assertEquals(asList(AudioManager.MODE_IN_COMMUNICATION, true, false), routeAfter(ZJAudioSessionMode.VOIPSpeaker));
        assertEquals(asList(AudioManager.MODE_NORMAL, true, false), routeAfter(ZJAudioSessionMode.Normal));
        assertTrue(manager.isSpeakerphoneOn());
    }

    @Test
    public void changeModeRaisesAMutedStreamToHalfAndOffSilencesMusic() {
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        manager.changeMode(ZJAudioSessionMode.Speaker);
        // Integer division: if the maximum were 15, a muted stream would be raised to 7.
        assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        manager.changeMode(ZJAudioSessionMode.Off);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        shadowOf(app).denyPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // With the permission denied, VOIP is expected to change neither the mode nor the volume
        // Off left behind.
        manager.changeMode(ZJAudioSessionMode.VOIP);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void disposeRestoresTheFirstModeAndFreesFocusAndSco() {
        manager.dispose(null); // forget the mode of an earlier context
        // The mode is set before setContext, so RINGTONE is the mode dispose must bring back.
        am.setMode(AudioManager.MODE_RINGTONE);
        manager.setContext(app);
        AudioManager.OnAudioFocusChangeListener listener = focus -> { };
        manager.pauseMusic(listener);
        // pauseMusic is expected to request audio focus with exactly the listener it was given.
        assertSame(listener, shadowOf(am).getLastAudioFocusRequest().listener);
        manager.changeMode(ZJAudioSessionMode.SpeakerHeadset);
        // dispose gets the same listener back so that focus can be abandoned for it; SCO, turned
        // on by SpeakerHeadset, must be off afterwards.
        manager.dispose(listener);
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertFalse(am.isBluetoothScoOn());
        assertSame(listener, shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void headsetQueriesAndVolumeStepsFollowTheAudioManager() {
        am.setWiredHeadsetOn(true);
        am.setBluetoothA2dpOn(true);
        assertTrue(manager.isWiredHeadsetOn() && manager.isBluetoothA2dpOn());
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Each raise or lower moves the music stream by one step: 3 goes to 4, then two lowers
        // leave 2.
        manager.raiseVolume();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        manager.lowerVolume();
        manager.lowerVolume();
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
