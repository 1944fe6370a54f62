/*
 * Tests ZJMediaPlayer over the engine that ShadowZJMediaStreamPlayerJni keeps for each player
 * address. The first test plays a generated one-second WAV file. It checks the play statuses and
 * the bytes played, then pause, seek bounds, resume and restart. The second uses an rtsp address.
 * It checks that the pre-cache duration, the sniff flag and the format options from config are
 * sent on start; a file gets neither the pre-cache duration nor the format options.
 */
package com.rallalia.zjmediaplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ZJMediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host.Events events = new Host.Events();

    /** A mono 16-bit PCM WAV file of one second at 8000 Hz. */
    private File wav() throws Exception {
        // 44 header bytes plus 16000 data bytes: 8000 samples × 2 bytes × 1 channel for one
        // second.
        ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 16000). The fmt chunk holds PCM format 1,
        // 1 channel, 8000 Hz, 16000 bytes per second, block align 2 and 16 bits. The data chunk is
        // 16000 bytes of silence.
        b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        File f = tmp.newFile("a.wav");
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void startUrlPlaysAFileThatPausesSeeksResumesAndRestarts() throws Exception {
        AtomicLong played = Host.speaker();
        ZJMediaPlayer player = new ZJMediaPlayer(app);
        // The engine is found by the player's native address, so the test can read what the player
        // sent to it.
        ShadowZJMediaStreamPlayerJni.Engine engine = ShadowZJMediaStreamPlayerJni.engine(player.mPlayerAddr);
        player.setListener(events);
        player.config(0, "rtsp_transport", "tcp");
        player.startURL(wav().getPath());
        assertEquals(asList("play 1", "play 2", "play 6"), events.log);
        // 16000 is exactly the data chunk, so the 44 header bytes are not played.
        assertEquals(16000, played.get());
        // a file gets neither the pre-cache duration nor the format options
        assertEquals(null, engine.settings.get("SetPreCacheDuration"));
        assertTrue(engine.formatOptions.isEmpty());

        player.pause();
        assertTrue(engine.paused);
        assertTrue(player.seek(1000));
        // The file lasts 1000 ms, so seeking to 1000 is accepted and to 1001 refused.
        assertFalse(player.seek(1001));
        player.resume();
        assertFalse(engine.paused);
        assertTrue(player.restart());
        // restart plays the whole file again: 2 × 16000 = 32000.
        assertEquals(32000, played.get());
    }

    @Test
    public void startUrlSendsAnAddressItsPreCacheAndFormatOptions() {
        ZJMediaPlayer player = new ZJMediaPlayer(app);
        ShadowZJMediaStreamPlayerJni.Engine engine = ShadowZJMediaStreamPlayerJni.engine(player.mPlayerAddr);
        player.setListener(events);
        player.preCacheDuration = 3000;
        player.startURL("rtsp://camera.invalid/live");
        // For the rtsp address the test expects only statuses 1 and 7.
        assertEquals(asList("play 1", "play 7"), events.log);
        assertEquals(asList(3000), engine.settings.get("SetPreCacheDuration"));
        assertTrue(engine.formatOptions.isEmpty()); // never configured: nothing sent

        player.config(0, "rtsp_transport", "tcp");
        // Only options of kind 0 are expected to be sent; this kind-1 option must not appear.
        player.config(1, "ignored", "x");
        player.setSniffAllEnable(false);
        // Clearing the settings leaves only those sent by the next start to check.
        engine.settings.clear();
        player.startURL(null); // the same address again
        assertEquals(Collections.singletonMap("rtsp_transport", "tcp"), engine.formatOptions);
        assertEquals(asList(false), engine.settings.get("SetSniffAllEnable"));

        engine.formatOptions.clear();
        player.config(0, "", null);
        player.restart();
        // A null value is sent as an empty string, and the earlier rtsp_transport entry is not
        // sent again.
        assertEquals(Collections.singletonMap("", ""), engine.formatOptions);
    }
}
