/*
 * Callback for the status of a talk session; status is one of the constants below, and info
 * carries extra detail.
 */
package com.rallalia.zjmediaplayer.Listener;

public interface ZJAudioRtmpTalkerListener {
    int ZJ_MEDIA_TALK_STATUS_NONE = 0; // 未知
    int ZJ_MEDIA_TALK_STATUS_PREPARE = 1; // 正在准备
    int ZJ_MEDIA_TALK_STATUS_START = 2; // 开始
    int ZJ_MEDIA_TALK_STATUS_STOP = 3; // 结束
    int ZJ_MEDIA_TALK_STATUS_FAILED = 4; // 失败
    int ZJ_MEDIA_TALK_STATUS_NO_PERMISSION = 5; // 无权限

    void didZJAudioRtmpTalkerStatus(int status, int info);
}
