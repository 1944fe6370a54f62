/*
 * Wraps one native stream player. The handle from InitStreamPlayer is passed to every native call,
 * and this class routes the player's callbacks, render surface and audio through Java. Native
 * status callbacks go to a private listener that records the status, starts the ZJAudioAECPlayer
 * on the prepare status, then forwards to the caller's listener. loadMediaAudioData passes PCM,
 * optionally rewritten by the audio data listener, to that same audio player. AMR recording can
 * also take microphone input through the player's collector. release tears things down in order
 * and sets the handle to zero.
 */
package com.rallalia.zjmediaplayer;

import android.Manifest;
import android.content.Context;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.Audio.ZJAudioAECPlayer;
import com.rallalia.zjmediaplayer.Audio.ZJAudioCollecter;
import com.rallalia.zjmediaplayer.Audio.ZJAudioSessionManager;
import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerHandleAudioDataListener;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerHandleVideoDataListener;
import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;
import com.rallalia.zjmediaplayer.Video.ZJGLMonitor;
import com.rallalia.zjmediaplayer.utils.AppStateHelper;
import com.rallalia.zjmediaplayer.utils.PermissionUtils;

import java.io.File;

/**
 * 流播放器
 */
public class ZJMediaStreamPlayer {
    protected Context mContext = null;
    private ZJGLMonitor mGLMonitor = null;
    /**
     * Zero means released; release returns early on zero.
     */
    protected long mPlayerAddr = 0;
    /**
     * Set by startRecordCollect and reset by stopRecord or by a failed collector open. It decides
     * whether startRecord opens the microphone and what the native recorder is told about played
     * audio.
     */
    private boolean isRecordCollect = false;
    /**
     * Holds a speaker choice made before the audio player existed; null means nothing is pending.
     * configAudioPlayer applies it once and clears it.
     */
    private Boolean isSpeakerMode = null;
    private boolean isCallMode = false;
    protected ZJMediaPlayerListener mPlayerListener = null;
    /**
     * The last status reported by the native callback, stored before forwarding.
     */
    protected int mPlayStatus = 0;
    protected ZJMediaPlayerHandleAudioDataListener mAudioDataListener = null;
    protected ZJMediaPlayerHandleVideoDataListener mVideoDataListener = null;
    private ZJAudioAECPlayer mAudioAECPlayer = null;
    /**
     * Kept here as well so that an audio player created later gets it in configAudioPlayer.
     */
    private boolean mMute = false;

    public Object userInfo = null;
    public String url = "";

    public ZJMediaStreamPlayer(Context context) {
        mContext = context;
        // The native player is created in the constructor, so every instance holds a handle until
        // release.
        mPlayerAddr = ZJMediaStreamPlayerJni.InitStreamPlayer();
        ZJAudioSessionManager.shared().setContext(context);
        ZJLog.d("Media Player[" + this + "], Address:" + mPlayerAddr);
    }

    /**
     * 销毁
     */
    public void release() {
        if (mPlayerAddr == 0) {
            return;
        }

        // The listeners are dropped and the native listener is detached before stopping. Status
        // callbacks raised during stop or release then find mPlayerListener null and are not
        // forwarded.
        mPlayerListener = null;
        mAudioDataListener = null;
        mVideoDataListener = null;

        ZJMediaStreamPlayerJni.SetListener(this, mPlayerAddr, null);
        // Recording stops before playback, which also closes any microphone collection.
        stopRecord();

        stop();
        // The surface is detached while the native handle is still valid, before Release.
        removeMonitor();

        ZJMediaStreamPlayerJni.Release(mPlayerAddr);

        // The audio player is stopped and dropped after the native release; a later getAudioPlayer
        // would build a new one.
        releaseAudioPlayer();

        mPlayerAddr = 0;
    }

    /**
     * 设置状态回调
     * @param listener                  状态回调
     */
    public void setListener(ZJMediaPlayerListener listener) {
        mPlayerListener = listener;
        // The native side receives the private listener, not the caller's, so status handling here
        // runs before forwarding. A null listener detaches it natively.
        ZJMediaStreamPlayerJni.SetListener(this, mPlayerAddr, (listener != null) ? mPrivatePlayerListener : null);
    }

    /**
     * 设置音频数据回调
     * @param audioDataListener         音频数据回调
     */
    public void setAudioDataListener(ZJMediaPlayerHandleAudioDataListener audioDataListener) {
        mAudioDataListener = audioDataListener;
    }

    /**
     * 设置视频数据回调
     * @param videoDataListener         视频数据回调
     */
    public void setVideoDataListener(ZJMediaPlayerHandleVideoDataListener videoDataListener) {
        mVideoDataListener = videoDataListener;
        // Unlike the audio listener, which only Java reads, the video listener is handed straight
        // to native code.
        ZJMediaStreamPlayerJni.SetVideoDataListener(this, mPlayerAddr, videoDataListener);
    }

    /**
     * 添加画面控件
     * @param monitor               显示画面的控件
     */
    public void addMonitor(final ZJGLMonitor monitor) {
        // A null monitor is ignored. A previous monitor's callback is detached, so its surface no
        // longer drives the native target; removeMonitor is not called for it.
        if (monitor == null) {
            return;
        }
        if (mGLMonitor != null) {
            mGLMonitor.configListener(null);
        }

        mGLMonitor = monitor;
        monitor.configListener(new SurfaceHolder.Callback() {
            // The callbacks read mGLMonitor when they run: a created surface attaches it, a
            // changed surface passes format and size, and a destroyed surface detaches it.
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                ZJMediaStreamPlayerJni.SetSurface(mPlayerAddr, mGLMonitor, holder.getSurface());
            }

            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                ZJMediaStreamPlayerJni.UpdateSurface(mPlayerAddr, holder.getSurface(), format, width, height);
            }

            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                ZJMediaStreamPlayerJni.SetSurface(mPlayerAddr, mGLMonitor, null);
            }
        });
    }

    /**
     * 移除画面控件
     */
    public void removeMonitor() {
        if (null == mGLMonitor) {
            return;
        }

        // The native target is detached before the callback is removed, so no surface event can
        // attach it again in between.
        ZJMediaStreamPlayerJni.SetSurface(mPlayerAddr, mGLMonitor, null);
        mGLMonitor.configListener(null);
        mGLMonitor = null;
    }

    /**
     * 获取回调
     * @return                      回调
     */
    public ZJMediaPlayerListener getListener() {
        return mPlayerListener;
    }

    /**
     * 声音开关（true 表示静音）
     * 默认                             false
     */
    public void setMute(boolean mute) {
        mMute = mute;
        if (mAudioAECPlayer != null) {
            // An existing player gets the new value at once; otherwise configAudioPlayer copies it
            // when it starts the player.
            mAudioAECPlayer.mMute = mute;
        }
    }

    /**
     * 获取声音状态
     * 默认                             false
     */
    public boolean getMute() {
        return mMute;
    }

    /**
     * 后台声音状态
     * @param isBG                      是否是在后台
     */
    public void SetBackGroundState(boolean isBG) {
        ZJMediaStreamPlayerJni.SetBackGroundState(mPlayerAddr, isBG);
    }

    /**
     * 配置关键参数
     * @param config                    参数配置
     */
    public void config(ZJMediaStreamConfig config) {
        ZJMediaStreamPlayerJni.Config(mPlayerAddr, config);
    }

    /**
     * 开始
     * @return                          是否开始成功
     */
    public boolean start() {
        return ZJMediaStreamPlayerJni.Start(mPlayerAddr);
    }

    /**
     * 停止
     */
    public void stop() {
        ZJMediaStreamPlayerJni.Stop(mPlayerAddr);

        // Stopping also stops the audio player but keeps it for reuse; only release drops it.
        resetAudioPlayer();
    }

    /**
     * 打开视频
     */
    public void openVideo() {
        ZJMediaStreamPlayerJni.OpenVideo(mPlayerAddr);
    }

    /**
     * 打开音频
     */
    public void openAudio() {
        ZJMediaStreamPlayerJni.OpenAudio(mPlayerAddr);
    }

    /**
     * 关闭视频
     */
    public void closeVideo() {
        ZJMediaStreamPlayerJni.CloseVideo(mPlayerAddr);
    }

    /**
     * 关闭音频
     */
    public void closeAudio() {
        ZJMediaStreamPlayerJni.CloseAudio(mPlayerAddr);
    }

    /**
     * 播放视频数据
     * @param videoData                 视频数据
     * @param ts                        时间戳
     */
    public void playVideo(byte[] videoData, long ts) {
        ZJMediaStreamPlayerJni.PlayVideo(mPlayerAddr, videoData, ts);
    }

    /**
     * 播放音频数据
     * @param audioData                 音频数据
     * @param ts                        时间戳
     */
    public void playAudio(byte[] audioData, long ts) {
        ZJMediaStreamPlayerJni.PlayAudio(mPlayerAddr, audioData, ts);
    }

    /**
     * 清理视频缓存
     */
    public void clearVideoBuffer() {
        ZJMediaStreamPlayerJni.ClearVideoBuffer(mPlayerAddr);
    }

    /**
     * 清理音频缓存
     */
    public void clearAudioBuffer() {
        ZJMediaStreamPlayerJni.ClearAudioBuffer(mPlayerAddr);
    }

    /**
     * 设置音视频的缓存时长
     * @param minCache              缓存时间
     * @param maxCache              追帧时间
     */
    public void setMediaCacheTime(double minCache, double maxCache) {
        ZJMediaStreamPlayerJni.SetMediaCacheTime(mPlayerAddr, minCache, maxCache);
    }

    /**
     * 降噪等级配置
     * @param nLevel
     * @param nGainVolume
     */
    public void setDenoiseLevel(int nLevel, double nGainVolume) {
        ZJMediaStreamPlayerJni.SetDenoiseLevel(mPlayerAddr, nLevel, nGainVolume);
    }

    /**
     * 设置视频与音频同步
     * @param sync                  true表示同步
     */
    public void setMediaSyncMode(boolean sync) {
        ZJMediaStreamPlayerJni.SetMediaSyncMode(mPlayerAddr, sync);
    }

    /**
     * 切换听筒或扬声器播放
     * @param val                   true表示扬声器播放
     * @param isCallMode            是否为通话模式
     */
    public void setSpeakerMode(Boolean val, boolean isCallMode) {
        // With no audio player yet the choice is stored. For example, setSpeakerMode(true, true)
        // before start leaves isSpeakerMode=true and isCallMode=true, which are applied on the
        // prepare status.
        if (mAudioAECPlayer != null) {
            mAudioAECPlayer.setSpeakerMode(val, isCallMode);
        } else {
            this.isSpeakerMode = val;
            this.isCallMode = isCallMode;
        }
    }

    /**
     * 开始录制
     * @param filePath          路径
     */
    public void startRecord(String filePath) {
        if (filePath == null) return;
        // Paths shorter than 4 characters are ignored: "a.mp" passes, "x.m" does not.
        if (filePath.length() < 4) return;

        // The extension is the text after the last dot, so "/sd/rec.amr" gives "amr". With no dot,
        // lastIndexOf returns -1 and the whole path is used.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);

        // Only AMR with microphone collection opens the collector. If that fails, the listener
        // gets status 3, error 8, native recording never starts and the flag is reset.
        if ((extension.toUpperCase().equals("AMR")) && isRecordCollect) {
            if (!openAudioCollect()) {
                isRecordCollect = false;
                if (null != mPlayerListener) {
                    mPlayerListener.didMediaPlayerRecord(this, ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_FAILED, filePath, ZJMediaPlayerListener.ZJ_MEDIA_RECORD_STATUS_NO_PERMISSION);
                }
                return;
            }
        }

        // Only the immediate parent directory is created, because mkdir makes one level.
        File file=new File(filePath).getParentFile();
        if (file != null && !file.exists()){
            file.mkdir();
        }

        // The last argument is true unless the microphone flag is set. After startRecordCollect
        // with a non-AMR path, the collector is not opened but false is still passed.
        ZJMediaStreamPlayerJni.StartRecord(mPlayerAddr, filePath, !isRecordCollect);
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        // The collector is closed only when it was opened for this recording.
        if (isRecordCollect) {
            closeAudioCollect();
        }
        isRecordCollect = false;
        ZJMediaStreamPlayerJni.StopRecord(mPlayerAddr);
    }

    /**
     * 是否正在录制
     * @return                      是否正在录制
     */
    public boolean isRecording() {
        return ZJMediaStreamPlayerJni.IsRecording(mPlayerAddr);
    }

    /**
     * 获取当前录制时长
     * @return                      录制时长
     */
    public long getRecordDuration() {
        return ZJMediaStreamPlayerJni.GetRecordDuration(mPlayerAddr);
    }

    /**
     * 开始录制硬件语音
     * @param filePath              文件路径
     */
    public void startRecordCollect(String filePath) {
        // The flag must be set before startRecord, which reads it to decide on microphone
        // collection.
        this.isRecordCollect = true;
        this.startRecord(filePath);
    }

    /**
     * 获取声音播放器
     * @return 播放器
     */
    public ZJAudioAECPlayer getAudioPlayer() {
        // Created on first use and shared by playback and microphone collection.
        if (mAudioAECPlayer == null) {
            mAudioAECPlayer = new ZJAudioAECPlayer();
            mAudioAECPlayer.setContext(this.mContext);
        }
        return mAudioAECPlayer;
    }

    private void configAudioPlayer() {
        // Runs on the prepare status. It makes sure the player exists, copies mute, starts the
        // player, then applies any pending speaker choice once.
        getAudioPlayer();
        mAudioAECPlayer.mMute = mMute;
        mAudioAECPlayer.start();
        if (null != isSpeakerMode) {
            mAudioAECPlayer.setSpeakerMode(isSpeakerMode, isCallMode);
            isSpeakerMode = null;
        }
    }

    /**
     * 重置播放器
     */
    private void resetAudioPlayer() {
        if (mAudioAECPlayer == null) return;
        mAudioAECPlayer.stop();
    }

    /**
     * 释放播放器
     */
    private void releaseAudioPlayer() {
        // Stops the player before dropping the reference.
        this.resetAudioPlayer();
        mAudioAECPlayer = null;
    }

    /**
     * 处理音频数据
     */
    private void loadMediaAudioData(byte[] audioData, int sampleRate, int channels) {
        // Audio is discarded while the app is not in the foreground.
        if (!AppStateHelper.isForeground()) {
            return;
        }

        byte[] pAudioData = audioData;

        if (mAudioDataListener != null) {
            // A listener may replace the PCM; returning null or an empty array skips this chunk.
            pAudioData = mAudioDataListener.didMediaPlayerHandleAudioData(this, audioData, sampleRate, channels);
        }

        if (pAudioData == null || pAudioData.length == 0) {
            return;
        }

        // Nothing plays until configAudioPlayer or getAudioPlayer has created the player.
        if (mAudioAECPlayer == null) {
            return;
        }

        mAudioAECPlayer.loadPcmData(pAudioData, sampleRate, channels);
    }

    private ZJMediaPlayerListener mPrivatePlayerListener = new ZJMediaPlayerListener() {
        @Override
        public void didMediaPlayerPlay(ZJMediaStreamPlayer player, int status, int errCode) {
            // Stored before the prepare check and before forwarding, so the caller's handler
            // already sees the new mPlayStatus.
            mPlayStatus = status;

            if (status == ZJ_MEDIA_PLAY_STATUS_PREPARE) {
                configAudioPlayer();
            }

            if (null != mPlayerListener) {
                mPlayerListener.didMediaPlayerPlay(player, status, errCode);
            }
        }

        @Override
        public void didMediaPlayerStatisticalInfo(ZJMediaStreamPlayer player, ZJMediaStatisticalInfo statInfo) {
            if (null != mPlayerListener) {
                mPlayerListener.didMediaPlayerStatisticalInfo(player, statInfo);
            }
        }

        @Override
        public void didMediaPlayerRecord(ZJMediaStreamPlayer player, int status, String filePath, int errCode) {
            if (null != mPlayerListener) {
                mPlayerListener.didMediaPlayerRecord(player, status, filePath, errCode);
            }
        }
    };

    private boolean openAudioCollect() {
        // Fails without a context or without RECORD_AUDIO permission; startRecord then reports the
        // no-permission error.
        if (null == mContext) {
            return false;
        }

        if (!PermissionUtils.checkPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
            return false;
        }

        ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Normal);

        getAudioPlayer();
        // Collection is set to 8000 and 1, the same sample rate and channel count the callback
        // below reports to the audio data listener.
        mAudioAECPlayer.configCollect(8000, 1, 12200);
        mAudioAECPlayer.setOnAudioRecordListener(new ZJAudioCollecter.OnAudioRecordListener() {
            @Override
            public void onVoiceRecord(byte[] data, long ts) {
                byte[] pAudioData = data;

                if (mAudioDataListener != null) {
                    // The audio data listener can rewrite microphone chunks as well as played
                    // audio; null or empty output drops the chunk.
                    pAudioData = mAudioDataListener.didMediaPlayerHandleAudioData(ZJMediaStreamPlayer.this, data, 8000, 1);
                }

                if (pAudioData == null || pAudioData.length == 0) {
                    return;
                }

                // Each collected chunk is recorded with timestamp 0.
                ZJMediaStreamPlayerJni.RecordAudio(mPlayerAddr, pAudioData, 0);
            }
        });

        mAudioAECPlayer.isCollectAAC = false;
        mAudioAECPlayer.start();
        return true;
    }

    private void closeAudioCollect() {
        if (mAudioAECPlayer == null) {
            return;
        }

        // The record callback is removed before the collector stops.
        mAudioAECPlayer.setOnAudioRecordListener(null);
        mAudioAECPlayer.stopCollect();
    }
}
