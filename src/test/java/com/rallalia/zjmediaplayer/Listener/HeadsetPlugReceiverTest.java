/*
 * Tests HeadsetPlugReceiver by registering it for wired plug, Bluetooth headset state and
 * becoming-noisy broadcasts and sending it intents. A wired plug with state 1 moves audio to
 * communication mode on the earpiece, and state 0 brings back the speaker. A connected Bluetooth
 * headset selects communication mode with SCO. Any other Bluetooth state, and becoming noisy,
 * bring back the speaker route.
 */
package com.rallalia.zjmediaplayer.Listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.rallalia.zjmediaplayer.Audio.ZJAudioSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPlugReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // The session manager gets this test's context before any broadcast is sent.
        ZJAudioSessionManager.shared().setContext(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        app.registerReceiver(new HeadsetPlugReceiver(), filter);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is idled before the assertions look
        // at the route.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The speaker route here is the one the Speaker and Normal modes give in
     * ZJAudioSessionManagerTest.
     */
    private void assertSpeaker() {
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void headsetPlugChoosesVoipAndUnplugTheSpeaker() {
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertSpeaker();
    }

    @Test
    public void bluetoothConnectedChoosesTheHeadsetAndOtherStatesAndNoiseTheSpeaker() {
        // The same intent is reused: each putExtra replaces the earlier EXTRA_STATE value.
        Intent bluetooth = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        send(bluetooth.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isBluetoothScoOn());
        // CONNECTING is not CONNECTED, so it falls back to the speaker as well.
        send(bluetooth.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTING));
        assertSpeaker();

        // The headset is connected again first, so the noisy broadcast has a headset route to
        // leave.
        send(bluetooth.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertSpeaker();
    }
}
