/*
 * Tests ZJAudioRtmpTalker, which captures audio and pushes AAC to an RTMP address through the
 * pusher that ShadowZJMediaPusherJni records. A successful start reports status 2, keeps the
 * talker talking, and opens the pusher at 16000 Hz mono and 128000 bit/s; stopTalk ends it. Status
 * 5 is reported without RECORD_AUDIO, and status 4 for an address that is not rtmp.
 */
package com.rallalia.zjmediaplayer.Audio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.rallalia.zjmediaplayer.Host;
import com.rallalia.zjmediaplayer.ShadowZJMediaPusherJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZJAudioRtmpTalkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain list is enough, because the statuses asserted are reported before startTalk returns.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final ZJAudioRtmpTalker talker = new ZJAudioRtmpTalker();

    @Test
    public void startTalkPushesAacFramesUntilStopTalk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        talker.setListener((status, info) -> statuses.add(status));
        talker.config(null, 16000, 1);
        talker.startTalk(app, "rtmp://server.invalid/live/talk");
        assertEquals(asList(2), statuses);
        assertTrue(talker.isTalking());
        ShadowZJMediaPusherJni.Pusher pusher = ShadowZJMediaPusherJni.latest;
        // The 128000 bitrate is not passed to config, so the talker is expected to supply it
        // itself.
        assertEquals(asList(16000, 1, 128000), asList(pusher.sampleRate, pusher.channels, pusher.bitrate));
        // Frames are pushed from another thread, so the test polls until the pusher has received
        // bytes.
        Host.await(() -> pusher.bytesSent > 0);
        talker.stopTalk();
        assertFalse(talker.isTalking());
    }

    @Test
    public void startTalkReportsNoPermissionAndARefusedUrl() {
        talker.setListener((status, info) -> statuses.add(status));
        // The first call runs before RECORD_AUDIO is granted and gives status 5.
        talker.startTalk(app, "rtmp://server.invalid/live/talk");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission granted, an http address gives status 4, so only rtmp addresses are
        // taken.
        talker.startTalk(app, "http://server.invalid/live/talk");
        assertEquals(asList(5, 4), statuses);
        assertFalse(talker.isTalking());
    }
}
