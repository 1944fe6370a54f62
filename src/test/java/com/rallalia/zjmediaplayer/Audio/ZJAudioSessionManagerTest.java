package com.rallalia.zjmediaplayer.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
public class ZJAudioSessionManagerTest {
    private Application app;
    private AudioManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ZJAudioSessionManager.shared().setContext(app);
    }

    @Test
    public void changeModeRoutesVoipToCommunicationWithoutSpeaker() {
        am.setSpeakerphoneOn(true);
        ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIP);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
