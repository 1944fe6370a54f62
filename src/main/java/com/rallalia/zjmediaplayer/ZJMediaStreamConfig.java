/*
 * Holds the video and audio media types and rates that the stream player's config method passes to
 * the native player. Video type codes run from 0 to 4, and audio codes start at 1000. The fields
 * have package access and only getters, so only code in this package can set them.
 */
package com.rallalia.zjmediaplayer;

/**
 * 播放配置
 */
public class ZJMediaStreamConfig {
    public static int ZJ_MEDIA_TYPE_NONE = 0;       /** 无数据 */
    public static int ZJ_MEDIA_TYPE_H264 = 1;       /** H264 */
    public static int ZJ_MEDIA_TYPE_HEVC = 2;       /** 265 */
    public static int ZJ_MEDIA_TYPE_YUV420P = 3;    /** YUV420 */
    public static int ZJ_MEDIA_TYPE_RGB24 = 4;      /** RGB */
    public static int ZJ_MEDIA_TYPE_AAC = 1000;     /** AAC */
    public static int ZJ_MEDIA_TYPE_PCM = 1001;     /** PCM */
    public static int ZJ_MEDIA_TYPE_MAX = 100000;

    /**
     * Both media types default to NONE, which is 0, and every rate and the channel count default
     * to zero until set within the package.
     */
    int videoMediaType = ZJ_MEDIA_TYPE_NONE;
    int videoFrameRate = 0;
    int videoBitRate = 0;
    int audioMediaType = ZJ_MEDIA_TYPE_NONE;
    int audioSampleRate = 0;
    int audioBitRate = 0;
    int audioChannels = 0;

    public int getVideoMediaType() {
        return videoMediaType;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getAudioMediaType() {
        return audioMediaType;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }
}
