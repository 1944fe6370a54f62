package com.rallalia.zjmediaplayer.Listener;

import com.rallalia.zjmediaplayer.ZJMediaStatisticalInfo;
import com.rallalia.zjmediaplayer.ZJMediaStreamPlayer;

/**
 播放器状态回调
 */
public interface ZJMediaPlayerListener {
    // 播放情况回调
    int ZJ_MEDIA_OPT_FORMAT = 0; // 格式

    // 播放状态
    int ZJ_MEDIA_PLAY_STATUS_NONE = 0; // 未知状态
    int ZJ_MEDIA_PLAY_STATUS_PREPARE = 1; // 准备状态
    int ZJ_MEDIA_PLAY_STATUS_START = 2; // 开始播放
    int ZJ_MEDIA_PLAY_STATUS_LOADING = 3; // 缓冲中
    int ZJ_MEDIA_PLAY_STATUS_LOADED = 4; // 完成缓存
    int ZJ_MEDIA_PLAY_STATUS_ERROR = 5; // 播放错误
    int ZJ_MEDIA_PLAY_STATUS_STOP = 6; // 播放结束
    int ZJ_MEDIA_PLAY_STATUS_FAILED = 7; // 播放失败

    // 视频录制
    int ZJ_MEDIA_RECORD_STATUS_NONE = 0; // 未知状态
    /**
     * Record statuses also start at 0 and overlap the play statuses numerically.
     */
    int ZJ_MEDIA_RECORD_STATUS_START = 1; // 开始录制
    int ZJ_MEDIA_RECORD_STATUS_COMPLETE = 2; // 结束录制
    int ZJ_MEDIA_RECORD_STATUS_FAILED = 3; // 录制失败
    int ZJ_MEDIA_RECORD_STATUS_RECORDING = 4; // 录制中...
    int ZJ_MEDIA_RECORD_STATUS_PATH_INVALID = 5; // 录制路径无效
    int ZJ_MEDIA_RECORD_STATUS_VIDEO_NO_START = 6; // 录制视频未开启
    int ZJ_MEDIA_RECORD_STATUS_NO_START = 7; // 录制未开启
    int ZJ_MEDIA_RECORD_STATUS_NO_PERMISSION = 8; // 无录制权限

    /**
     * status holds a ZJ_MEDIA_PLAY_STATUS value. The groups above reuse the same numbers, so a
     * value only has meaning together with the callback it arrives in.
     */
    void didMediaPlayerPlay(ZJMediaStreamPlayer player, int status, int info);

    void didMediaPlayerStatisticalInfo(ZJMediaStreamPlayer player, ZJMediaStatisticalInfo statisticalInfo);

    /**
     录像回调
     @param status 回调状态
     @param fileName 录制文件名字
     @param info 附加信息
     */
    void didMediaPlayerRecord(ZJMediaStreamPlayer player, int status, String fileName, int info);
}
