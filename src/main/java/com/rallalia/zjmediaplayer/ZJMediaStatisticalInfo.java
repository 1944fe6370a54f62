/*
 * Plain holder for playback statistics, which the stream player passes to its listener through
 * didMediaPlayerStatisticalInfo. Every field is public and starts at zero. Each setter only
 * assigns its own field, so a field that is never set reads as zero.
 */
package com.rallalia.zjmediaplayer;

/**
 * 媒体统计信息
 */
public class ZJMediaStatisticalInfo {
    public int videoWidth = 0;		//视频宽度
    public int videoHeight = 0;		//视频高度
    public int videoFPS = 0;		//视频帧率
    public int videoBps = 0;		//视频码率
    public int audioBps = 0;		//音频码率
    /**
     * totalTime and timestamp are long, unlike the int counters around them.
     */
    public long totalTime = 0;		//统计时间
    public long timestamp = 0;		//当前时间戳
    public int videoTotalFrame = 0;	//视频帧数据
    /**
     * Dropped frames are kept apart from videoTotalFrame; nothing here relates the two.
     */
    public int videoDropFrame = 0;	//视频丢帧数
    public int onlineCount = 0;		//在线用户的人数

    /**
     * The setters do no range checks, so zero or negative values are stored as given.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFPS(int videoFPS) {
        this.videoFPS = videoFPS;
    }

    public void setVideoBps(int videoBps) {
        this.videoBps = videoBps;
    }

    public void setAudioBps(int audioBps) {
        this.audioBps = audioBps;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVideoTotalFrame(int videoTotalFrame) {
        this.videoTotalFrame = videoTotalFrame;
    }

    public void setVideoDropFrame(int videoDropFrame) {
        this.videoDropFrame = videoDropFrame;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }
}
