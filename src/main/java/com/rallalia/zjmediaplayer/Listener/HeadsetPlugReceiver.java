/*
 * Broadcast receiver that turns wired-headset, Bluetooth-headset and becoming-noisy events into
 * ZJAudioSessionManager.changeMode calls, and sets the manager's context on first use when it has
 * none. Unplugging, a Bluetooth disconnect or becoming noisy selects Speaker; plugging in selects
 * VOIP; a Bluetooth connect selects SpeakerHeadset.
 */
package com.rallalia.zjmediaplayer.Listener;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.rallalia.zjmediaplayer.Audio.ZJAudioSessionManager;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";

    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null == ZJAudioSessionManager.shared().getContext()){
            ZJAudioSessionManager.shared().setContext(context);
        }

        // Stored in a field so that updateBluetoothIndication can tell whether onReceive has run.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        String action = intent.getAction();
        if ( action.equals(Intent.ACTION_HEADSET_PLUG)){
            // A state of 0 means unplugged and 1 means plugged; any other value is ignored.
            int state = intent.getIntExtra("state", 0);
            if( state == 0 ){
                ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Speaker);
            } else if( state == 1 ){
                ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIP);
            }
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
            updateBluetoothIndication(state);
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Speaker);
        }
    }

    public void updateBluetoothIndication(int bluetoothHeadsetState) {
        // Any state other than connected, including connecting or disconnecting, falls back to
        // Speaker.
        boolean isConnected = (bluetoothHeadsetState == BluetoothHeadset.STATE_CONNECTED);
        if (isConnected) {
            if (null == audioManager){
                return;
            }
            ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.SpeakerHeadset);
        } else {
            if (null == audioManager){
                return;
            }
            ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Speaker);
        }
    }
}
