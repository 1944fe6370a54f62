/*
 * Tests ZJAudioTool.calculateRealVolume, which reads a byte array as 16-bit little-endian samples
 * and returns a Size: RMS amplitude as width and decibels as height. The tests cover a worked
 * example, empty and silent input, an odd byte count, and the most negative sample.
 */
package com.rallalia.zjmediaplayer.Audio;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZJAudioToolTest {
    @Test
    public void amplitudeAndDecibelsOf16BitLittleEndianSamples() {
        // 1000 = 0x03E8 and -1000 = 0xFC18: mean square / 4 = 250000, amplitude 500, 53.97 dB
        Size v = ZJAudioTool.calculateRealVolume(new byte[]{(byte) 0xE8, 0x03, 0x18, (byte) 0xFC});
        assertEquals(500, v.getWidth());
        // 53.97 dB is expected as 53, so the fraction is dropped, not rounded.
        assertEquals(53, v.getHeight());
    }

    @Test
    public void emptyOddAndFullScaleInput() {
        assertEquals(new Size(0, 0), ZJAudioTool.calculateRealVolume(null));
        assertEquals(new Size(0, 0), ZJAudioTool.calculateRealVolume(new byte[0]));
        // Two zero bytes are one silent sample, and silence gives the same 0, 0 as null or empty
        // input.
        assertEquals(new Size(0, 0), ZJAudioTool.calculateRealVolume(new byte[2]));
        // the trailing byte of an odd length is ignored
        assertEquals(new Size(500, 53), ZJAudioTool.calculateRealVolume(new byte[]{(byte) 0xE8, 0x03, 0x7F}));
        // -32768 does not overflow: 2^30 / 4 gives amplitude 16384, 84 dB
        assertEquals(new Size(16384, 84), ZJAudioTool.calculateRealVolume(new byte[]{0x00, (byte) 0x80}));
    }
}
