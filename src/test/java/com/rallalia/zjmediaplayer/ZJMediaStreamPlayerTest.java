/*
 * Runs ZJMediaStreamPlayer under Robolectric against the shadowed native engine and checks the
 * results in four places: the engine's stored state, the Host speaker counter, the system audio
 * and activity services, and the string log of the listener's events. Each test starts from a
 * player set up for 16000 Hz mono PCM, with the listener attached. Tests call start() before they
 * expect any audio to come out.
 */
package com.rallalia.zjmediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Process;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.rallalia.zjmediaplayer.Video.ZJGLMonitor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ZJMediaStreamPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the listener callbacks as strings such as "play 2" or "stats 1 40", so a whole
     * sequence of events can be compared in one assertion.
     */
    private final Host.Events events = new Host.Events();
    /**
     * Holds 640 zero bytes; the tests read a count of 640 in played as this one frame having
     * reached the speaker.
     */
    private final byte[] pcm = new byte[640];
    private AtomicLong played;
    private ZJMediaStreamPlayer player;
    private ShadowZJMediaStreamPlayerJni.Engine engine;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        played = Host.speaker();
        player = new ZJMediaStreamPlayer(app);
        // Looks up the engine by the player's native address, so tests can read what each native
        // call handed over.
        engine = ShadowZJMediaStreamPlayerJni.engine(player.mPlayerAddr);
        // The PCM type and a non-null config are required: the engine's PlayAudio drops any frame
        // that is not PCM or arrives without a config.
        ZJMediaStreamConfig config = new ZJMediaStreamConfig();
        config.audioMediaType = ZJMediaStreamConfig.ZJ_MEDIA_TYPE_PCM;
        config.audioSampleRate = 16000;
        config.audioChannels = 1;
        player.config(config);
        player.setListener(events);
    }

    @Test
    public void startPlaysPcmThroughTheAudioTrackUntilStop() {
        player.playAudio(pcm, 0); // no audio player before status 1
        assertTrue(player.start());
        player.playAudio(pcm, 0);
        // One frame after start adds exactly its 640 bytes.
        assertEquals(640, played.get());
        player.stop();
        // After stop the same frame adds nothing, so the count stays at 640.
        player.playAudio(pcm, 0);
        // Start reports two play statuses and Stop reports one; they are logged as 1, 2 and 6.
        assertEquals(asList("play 1", "play 2", "play 6"), events.log);
        assertEquals(640, played.get());
        player.release();
        // Release removes the engine from the shadow's map, so the lookup by address gives null.
        assertNull(ShadowZJMediaStreamPlayerJni.engine(player.mPlayerAddr));
    }

    @Test
    public void muteBackgroundAndAudioDataListenerDropOrReplaceFrames() {
        player.setMute(true); // kept for the audio player that status 1 creates
        player.start();
        player.playAudio(pcm, 0);
        assertEquals(0, played.get());
        player.setMute(false);

        // Marking this process as IMPORTANCE_CACHED makes the app look backgrounded, and the frame
        // played then is dropped.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(background));
        player.playAudio(pcm, 0);
        assertEquals(0, played.get());
        // Clearing the process list ends the background state before the listener check.
        shadowOf(am).setProcesses(Collections.emptyList());

        List<Integer> formats = new ArrayList<>();
        // The first call returns a 100-byte replacement and the second returns null, so played
        // goes from 0 to 100: the replacement is played and a null result drops the frame.
        player.setAudioDataListener((p, data, rate, channels) -> {
            formats.add(rate);
            return formats.size() == 1 ? new byte[100] : null;
        });
        player.playAudio(pcm, 0);
        player.playAudio(pcm, 0);
        assertEquals(asList(16000, 16000), formats);
        assertEquals(100, played.get());
    }

    @Test
    public void monitorSurfaceAndVideoFramesReachTheEngine() {
        ZJGLMonitor monitor = new ZJGLMonitor(app);
        player.addMonitor(monitor);
        // The texture only provides a real Surface object for the fake holder to hand back.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // addMonitor registered one callback on the monitor's holder; the test calls it directly
        // to simulate surface events.
        Set<SurfaceHolder.Callback> callbacks = shadowOf(monitor).getFakeSurfaceHolder().getCallbacks();
        SurfaceHolder.Callback callback = callbacks.iterator().next();
        callback.surfaceCreated(holder);
        assertSame(monitor, engine.monitor);
        assertSame(surface, engine.surface);
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
        assertEquals(asList(PixelFormat.RGBA_8888, 640, 360), asList(engine.surfaceFormat, engine.surfaceWidth, engine.surfaceHeight));
        // Destroying the surface clears it on the engine again.
        callback.surfaceDestroyed(holder);
        assertNull(engine.surface);
        player.removeMonitor();
        // removeMonitor takes the player's callback off the holder.
        assertTrue(callbacks.isEmpty());
        player.addMonitor(monitor);
        player.addMonitor(new ZJGLMonitor(app)); // the replaced monitor's surface no longer reaches the engine
        // Adding a second monitor removes the callback from the first one's holder, just as
        // removeMonitor does.
        assertTrue(callbacks.isEmpty());

        List<Long> frames = new ArrayList<>();
        player.setVideoDataListener((p, data, ts) -> frames.add(ts));
        player.playVideo(new byte[10], 40);
        assertEquals(asList(40L), frames);
        // The statistics event carries the running frame count, 1, and the frame's timestamp, 40.
        assertEquals(asList("stats 1 40"), events.log);
    }

    @Test
    public void recordWritesThePlayedAudioToTheFile() throws Exception {
        // The folder "new" does not exist yet, and a plain FileOutputStream fails on a missing
        // parent, so the player must create it before recording.
        File file = new File(tmp.getRoot(), "new/rec.mp4");
        player.start();
        player.startRecord(file.getPath());
        assertTrue(player.isRecording());
        player.playAudio(pcm, 0);
        // The engine computes the duration as the current uptime minus the start time, so moving
        // the clock 1500 ms gives exactly 1500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(1500, player.getRecordDuration());
        player.stopRecord();
        assertFalse(player.isRecording());
        // The engine writes the played PCM to the file unchanged, so its 640 bytes match the one
        // frame.
        assertEquals(640, file.length());
        assertEquals(asList("play 1", "play 2", "record 1 " + file + " 0", "record 2 " + file + " 0"), events.log);
    }

    @Test
    public void recordCollectRecordsMicrophonePcmAt8000HzMono() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.microphone();
        List<Integer> formats = new ArrayList<>();
        player.setAudioDataListener((p, data, rate, channels) -> {
            formats.add(rate * 10 + channels);
            return data;
        });
        File file = new File(tmp.getRoot(), "talk.amr");
        player.startRecordCollect(file.getPath());
        // Polls until the microphone data has filled at least one 640-byte stretch of the file.
        Host.await(() -> file.length() >= 640);
        player.stopRecord();
        // The listener stores rate * 10 + channels, so 80001 means 8000 Hz and 1 channel.
        assertEquals(80001, (int) formats.get(0));
        // The listener returns the data unchanged, so the file holds the microphone bytes as they
        // came; each byte is expected to be 1.
        for (byte b : Files.readAllBytes(file.toPath())) assertEquals(1, b);
    }

    @Test
    public void startRecordIgnoresShortPathsAndTakesTheMicrophoneOnlyForAmr() {
        player.startRecord("a.b");
        // The short path "a.b" is refused without any event in the log.
        assertFalse(player.isRecording());
        String amr = tmp.getRoot() + "/a.amr", wav = tmp.getRoot() + "/a.wav";
        player.startRecordCollect(amr); // no RECORD_AUDIO
        assertFalse(player.isRecording());
        // The last field is 8, not the 0 that every engine record callback sends, so the player
        // reports this failure itself.
        assertEquals(asList("record 3 " + amr + " 8"), events.log);
        player.startRecord(wav); // a plain recording after the failed one takes the played audio
        assertTrue(engine.recordPlayedAudio);
        player.stopRecord();
        // A .wav target records without RECORD_AUDIO, because only .amr takes the microphone.
        player.startRecordCollect(wav);
        assertTrue(player.isRecording());
    }

    @Test
    public void settingsAndOpenCloseReachTheEngine() {
        player.setMediaCacheTime(0.5, 2.0);
        player.setDenoiseLevel(2, 1.5);
        player.setMediaSyncMode(true);
        player.SetBackGroundState(true);
        player.clearAudioBuffer();
        player.clearVideoBuffer();
        // The settings map keeps the arguments of each call under the call's name; the clear calls
        // store an empty list.
        assertEquals(asList(0.5, 2.0), engine.settings.get("SetMediaCacheTime"));
        assertEquals(asList(2, 1.5), engine.settings.get("SetDenoiseLevel"));
        assertEquals(asList(true), engine.settings.get("SetMediaSyncMode"));
        assertEquals(asList(true), engine.settings.get("SetBackGroundState"));
        assertEquals(asList(), engine.settings.get("ClearAudioBuffer"));
        assertEquals(asList(), engine.settings.get("ClearVideoBuffer"));

        player.start();
        player.closeAudio();
        player.closeVideo();
        player.playAudio(pcm, 0);
        player.playVideo(pcm, 0);
        // With audio and video closed, the engine drops both frames: nothing is played and no
        // statistics event is logged.
        assertEquals(0, played.get());
        player.openAudio();
        player.openVideo();
        player.playAudio(pcm, 0);
        player.playVideo(pcm, 0);
        assertEquals(640, played.get());
        // Once audio and video are reopened, the video frame gives one statistics event with count
        // 1 and timestamp 0.
        assertEquals(asList("play 1", "play 2", "stats 1 0"), events.log);
    }

    @Test
    public void speakerChoiceWaitsForTheAudioPlayerAndIsAppliedOnce() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        player.setSpeakerMode(false, false);
        // The choice is held back while no audio player exists, so the mode stays normal.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        player.start();
        player.playAudio(pcm, 0);
        // The first audio frame creates the audio player, and the held-back choice is applied
        // then.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());

        player.stop();
        player.start();
        player.playAudio(pcm, 0);
        // After a restart the mode is normal again with the speaker on, so the earlier choice is
        // not applied a second time.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        player.setSpeakerMode(true, true);
        // With an audio player present, the new choice takes effect at once.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
    }
}
