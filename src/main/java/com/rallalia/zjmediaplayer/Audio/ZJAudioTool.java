/*
 * Measures the loudness of 16-bit little-endian PCM and returns a Size whose width is the RMS
 * amplitude and whose height is in decibels.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.util.Size;

public class ZJAudioTool {
    public static Size calculateRealVolume(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return new Size(0,0);
        }

        long v = 0;
        int nSize = buffer.length/2;
        for(int i=0; i<nSize; i++) {
            short b1 = (short) (buffer[i * 2] & 0xFF);
            short b2 = (short) (buffer[i * 2 + 1] & 0xFF);
            b2 <<= 8;
            short sval = (short) (b1 + b2 & 0xFFFF);
            v += sval*sval;
        }

        // For example, the bytes 0x00,0x01 form the sample 256, so mean = 65536/4 = 16384, which
        // gives width 128 and height 42.
        double mean = v / (double)nSize / 4.0;
        double volumeDB = mean > 0 ? 10 * Math.log10(mean) : 0;

        double volume = Math.sqrt(mean); // 振幅

        return new Size((int) volume, (int) volumeDB);
    }
}
