/*
 * Pushes microphone audio to an RTMP URL through a native pusher addressed by a long handle.
 * startTalk checks record permission, switches the session to VOIPSpeaker and creates the pusher
 * once. It then starts the native talk, and only on success sets up AAC capture on a
 * ZJAudioAECPlayer whose encoded chunks go to SendAudioData. Status events are relayed to the
 * listener. stopTalk stops capture and releases the pusher.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.Manifest;
import android.content.Context;

import com.rallalia.zjmediaplayer.Listener.ZJAudioRtmpTalkerListener;
import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;
import com.rallalia.zjmediaplayer.ZJMediaPusherJni;
import com.rallalia.zjmediaplayer.utils.PermissionUtils;

public class ZJAudioRtmpTalker {
    private Context mContext = null;
    private ZJAudioRtmpTalkerListener mTalkerListener = null;
    private ZJAudioAECPlayer mAecPlayer = null;
    private int mSampleRate = 44100;
    private int mChannels = 1;
    /**
     * 0 means there is no native pusher; Init sets it and it is reset after Release.
     */
    private long mPusherAdr = 0;

    private ZJAudioAECPlayer getAecPlayer() {
        if (mAecPlayer != null) return mAecPlayer;
        mAecPlayer = new ZJAudioAECPlayer();
        return mAecPlayer;
    }

    /**
     * 设置音频RTMP推流状态监听
     * @param listener 音频RTMP推流状态监听
     */
    public void setListener(ZJAudioRtmpTalkerListener listener) {
        mTalkerListener = listener;
    }

    /**
     * 配置音频RTMP推流
     * @param player aec播放器对象
     * @param samplerate 发送音频采样率
     * @param channels 发送音频声道数
     */
    public void config(ZJAudioAECPlayer player, int samplerate, int channels) {
        // A null player is allowed, since getAecPlayer makes one in startTalk.
        mAecPlayer = player;
        mSampleRate = samplerate;
        mChannels = channels;
    }

    /**
     * 开始音频发送
     * @param ctx 上下文对象
     * @param url 音频RTMP推流地址
     */
    public void startTalk(Context ctx, String url) {
        // A null context is reported as missing permission.
        if (ctx == null || PermissionUtils.checkPermission(ctx, Manifest.permission.RECORD_AUDIO) == false) {
            if (mTalkerListener != null) mTalkerListener.didZJAudioRtmpTalkerStatus(ZJAudioRtmpTalkerListener.ZJ_MEDIA_TALK_STATUS_NO_PERMISSION, 0);
            return;
        }
        ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIPSpeaker);
        getAecPlayer();
        // 先关闭之前的推流
        if (isTalking()) ZJMediaPusherJni.StopTalk(mPusherAdr);
        // 初始化推流器
        if (mPusherAdr == 0) {
            mPusherAdr = ZJMediaPusherJni.Init();
            // The wrapper reads mTalkerListener at callback time, so a later setListener still
            // receives native status.
            ZJMediaPusherJni.SetListener(mPusherAdr, new ZJAudioRtmpTalkerListener() {
                @Override
                public void didZJAudioRtmpTalkerStatus(int status, int errCode) {
                    if (mTalkerListener != null) mTalkerListener.didZJAudioRtmpTalkerStatus(status, errCode);
                }
            });
        }
        // 触发推流
        if (ZJMediaPusherJni.StartTalk(mPusherAdr, url, mSampleRate, mChannels, 128000) == 0) {
            // The collect format is set again on each start because the player clears it when
            // capture is released. With no play format, start also plays at 44100 Hz mono on the
            // capture session by default.
            mAecPlayer.configCollect(mSampleRate, mChannels, 128000);
            mAecPlayer.setOnAudioRecordListener(new ZJAudioCollecter.OnAudioRecordListener() {
                @Override
                public void onVoiceRecord(byte[] data, long pts) {
                    ZJMediaPusherJni.SendAudioData(mPusherAdr, data);
                }
            });
            // 打开对讲
            mAecPlayer.isCollectAAC = true;
            // With isCollectAAC set, the player starts the collecter in AAC mode, so SendAudioData
            // receives encoded chunks.
            mAecPlayer.start();
            if (mTalkerListener != null) mTalkerListener.didZJAudioRtmpTalkerStatus(ZJAudioRtmpTalkerListener.ZJ_MEDIA_TALK_STATUS_START, 0);
        }else {
            if (mTalkerListener != null) mTalkerListener.didZJAudioRtmpTalkerStatus(ZJAudioRtmpTalkerListener.ZJ_MEDIA_TALK_STATUS_FAILED, 0);
        }
    }

    /**
     * 停止音频发送
     */
    public void stopTalk() {
        // Nothing is done when no player exists; the pusher handle is released and zeroed only
        // here.
        if (mAecPlayer != null) {
            mAecPlayer.setOnAudioRecordListener(null);
            mAecPlayer.stopCollect();
            mAecPlayer = null;
            ZJMediaPusherJni.Release(mPusherAdr);
            mPusherAdr = 0;
        }
    }

    /**
     * 是否在对讲中
     * @return 对讲状态
     */
    public boolean isTalking() {
        return ZJMediaPusherJni.IsTalking(mPusherAdr);
    }

}
