/*
 * Callback that receives PCM with its sample rate and channel count, and returns the bytes to use
 * in their place.
 */
package com.rallalia.zjmediaplayer.Listener;

import com.rallalia.zjmediaplayer.ZJMediaStreamPlayer;

/**
 音频数据回调, 返回要播放或录制的数据; null 或空数据表示丢弃
 */
public interface ZJMediaPlayerHandleAudioDataListener {
    byte[] didMediaPlayerHandleAudioData(ZJMediaStreamPlayer player, byte[] audioData, int sampleRate, int channels);
}
