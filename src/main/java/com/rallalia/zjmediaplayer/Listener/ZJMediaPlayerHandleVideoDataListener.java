/*
 * Callback that receives each decoded video frame's bytes and timestamp, along with the player
 * that produced it.
 */
package com.rallalia.zjmediaplayer.Listener;

import com.rallalia.zjmediaplayer.ZJMediaStreamPlayer;

/**
 视频数据回调, 每帧视频调用一次
 */
public interface ZJMediaPlayerHandleVideoDataListener {
    void didMediaPlayerHandleVideoData(ZJMediaStreamPlayer player, byte[] videoData, long timestamp);
}
