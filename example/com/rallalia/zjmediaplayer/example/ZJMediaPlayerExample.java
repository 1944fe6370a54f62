/*
 * Runs one full playback session the way an app would, with Robolectric in the role of the device.
 * It configures the licence and registers a HeadsetPlugReceiver for wired plug, Bluetooth headset
 * and becoming-noisy broadcasts. It then builds a ZJMediaPlayer with a monitor and a listener that
 * prints every play, statistics and record callback. The player is driven in a fixed order: start
 * recording, start the URL, pause, seek, resume, stop recording, release. Last, it plugs in a
 * wired headset and prints the audio route the receiver leaves behind.
 */
package com.rallalia.zjmediaplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.rallalia.zjmediaplayer.Listener.HeadsetPlugReceiver;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;
import com.rallalia.zjmediaplayer.Video.ZJGLMonitor;
import com.rallalia.zjmediaplayer.ZJAuthManager;
import com.rallalia.zjmediaplayer.ZJMediaPlayer;
import com.rallalia.zjmediaplayer.ZJMediaStatisticalInfo;
import com.rallalia.zjmediaplayer.ZJMediaStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the WAV file -Dwav with a ZJMediaPlayer as an app does, recording it to -Drecord.
 * Robolectric is the host: it stands in for the user, the window and the headset only where marked.
 */
@RunWith(RobolectricTestRunner.class)
public class ZJMediaPlayerExample {
    @Test
    public void run() {
        // Both values come from -D system properties and are null when the flag is missing; record
        // must be given, because new File(record) further down throws on null.
        String wav = System.getProperty("wav"), record = System.getProperty("record");
        Application app = RuntimeEnvironment.getApplication();
        // host: the user grants the two permissions
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);

        // The boolean result is only printed, so playback goes on whether or not the licence is
        // accepted.
        System.out.println("licence accepted: " + ZJAuthManager.shared().config(app, "example-key", "example-secret"));

        HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
        // These are the same three actions HeadsetPlugReceiverTest registers, so the headset plug
        // sent at the end reaches the receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        app.registerReceiver(receiver, filter);

        // A one-element array lets the lambda add to the count, since a lambda cannot assign to a
        // local variable.
        long[] played = {0};
        // The listener runs on every write to any AudioTrack, so the count covers all PCM the
        // player sends to the speaker.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);

        ZJMediaPlayer player = new ZJMediaPlayer(app);
        ZJGLMonitor monitor = new ZJGLMonitor(app);
        player.addMonitor(monitor);
        player.setListener(new ZJMediaPlayerListener() {
            public void didMediaPlayerPlay(ZJMediaStreamPlayer p, int status, int info) {
                System.out.println("play status " + status + ", info " + info);
            }

            public void didMediaPlayerStatisticalInfo(ZJMediaStreamPlayer p, ZJMediaStatisticalInfo info) {
                System.out.println("statistics: " + info.videoTotalFrame + " frames, timestamp " + info.timestamp);
            }

            public void didMediaPlayerRecord(ZJMediaStreamPlayer p, int status, String fileName, int info) {
                System.out.println("record status " + status + ", " + fileName + ", info " + info);
            }
        });
        // host: the window creates the monitor's surface
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(monitor).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(monitor.getHolder());
        }

        // Recording is started before startURL, so it is already in place when playback begins.
        player.startRecord(record);
        player.startURL(wav);
        player.pause();
        // seek takes milliseconds and returns whether it was accepted; in ZJMediaPlayerTest, for a
        // one-second file, 1000 is accepted and 1001 is not.
        System.out.println("seek to 500 ms: " + player.seek(500));
        player.resume();
        player.stopRecord();
        player.release();
        // The byte count and file size are read only after stopRecord and release, when both are
        // complete.
        System.out.println("bytes played through the AudioTrack: " + played[0]);
        System.out.println("record file " + record + ": " + new File(record).length() + " bytes");

        // host: a wired headset is plugged in
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver has
        // acted and the mode can be read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // HeadsetPlugReceiverTest expects mode 3 with speakerphone off after a wired plug.
        System.out.println("audio mode after the headset plug: " + audioManager.getMode()
                + " (3 is MODE_IN_COMMUNICATION), speakerphone on: " + audioManager.isSpeakerphoneOn());
    }
}
