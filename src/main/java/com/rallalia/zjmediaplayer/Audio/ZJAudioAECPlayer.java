/*
 * Plays 16-bit PCM through an AudioTrack and, when asked, runs a ZJAudioCollecter microphone
 * capture whose audio session the track joins, so the capture's echo canceler can see the
 * playback. start fills in a missing play format from the collect config, starts capture, then
 * builds and plays the track. loadPcmData rebuilds both when the incoming format changes, and
 * writes data only while playing and unmuted. Play and collect formats fall back to each other.
 * Releasing the collecter clears the collect format and the AAC flag, so configCollect and
 * isCollectAAC must be set again before each start that should capture. A speaker mode is held
 * until a play rate exists.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;

public class ZJAudioAECPlayer {
    private Context mContext = null;
    private AudioTrack mAudioTrack = null;
    private int mPlaySampleRate = 0;
    private int mPlayChannels = 0;
    private boolean isPlay = false;
    
    /**
     * Public flag read only by loadPcmData; muting drops data but keeps format tracking and the
     * track alive.
     */
    public boolean mMute = false;
    /**
     * Pending speaker choice: null means the default Speaker mode, and true or false is an
     * explicit route not yet applied.
     */
    private Boolean isSpeakerMode = null;
    private boolean isCallMode = false;

    private ZJAudioCollecter mAudioCollecter = null;
    private int mCollectSampleRate = 0;
    private int mCollectChannels = 0;
    private int mCollectBitrate = 0;
    private boolean mAecEnable = false; //是否打开aec
    /**
     * Read only by startCollect to choose the AAC start over the PCM start; reset to false on
     * every collecter release.
     */
    public boolean isCollectAAC = false; //是否需要编码采集

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public int getPlaySampleRate() {
        return mPlaySampleRate;
    }

    public int getPlayChannels() {
        return mPlayChannels;
    }

    public int getCollectSampleRate() {
        return mCollectSampleRate;
    }

    public int getCollectChannels() {
        return mCollectChannels;
    }

    /**
     * Only stores the format; the track picks it up on the next start or format change.
     */
    public void configPlay(int samplerate, int channels) {
    	mPlaySampleRate = samplerate;
    	mPlayChannels = channels;
    }

    public void start() {
        isPlay = true;
        configAudioPlayer();
        initAudioPlayer();
    }

    public void stop() {
    	isPlay = false;
        releaseAudioPlayer();
        // Unlike stopPlay, also ends capture and clears the collect format.
        releaseAudioCollecter();
    }

    public void stopPlay() {
        isPlay = false;
        releaseAudioPlayer();
    }

    public boolean isPlaying() {
        return isPlay;
    }

    /**
     * With no play rate yet, the mode is only stored, and initAudioPlayer applies it later. After
     * an explicit choice is applied it is cleared to null, so a later re-init applies Speaker.
     */
    public void setSpeakerMode(Boolean isSpeaker, boolean isCall) {
        isSpeakerMode = isSpeaker;
        isCallMode = isCall;
        if (mPlaySampleRate == 0) return;
        if (isSpeaker != null) {
            // true selects VOIPSpeaker for calls and Speaker otherwise; false selects VOIP
            // whatever isCall is.
            if (isSpeaker == true) ZJAudioSessionManager.shared().changeMode(isCall ? ZJAudioSessionMode.VOIPSpeaker : ZJAudioSessionMode.Speaker);
            else ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIP);
            isSpeakerMode = null;
        } else {
            ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Speaker);
        }
    }
    
    public void loadPcmData(byte[] data, int samplerate, int channels) {
    	// A new positive format tears down track and capture and rebuilds them. Because the
    	// release zeroes the collect rate, capture restarts only if AEC is on, and then at the
    	// play format: data at 16000 Hz mono makes the capture 16000 Hz mono, in PCM mode.
    	if (samplerate > 0 && channels > 0 && (mPlaySampleRate != samplerate || mPlayChannels != channels)){
    		mPlaySampleRate = samplerate;
    		mPlayChannels = channels;
    		releaseAudioPlayer();
    		releaseAudioCollecter();
    		initAudioPlayer();
    	}
        // Mute is checked after the format check, so a muted stream still keeps the track matched
        // to its format.
        if (mMute == true) return;
        if (isPlay == false) return;
        play(data);
    }

    public void play(byte[] data) {
        if (data == null) return;
        
        if (mAudioTrack != null && isPlay) {
            mAudioTrack.write(data, 0, data.length);
        }
    }
    private void initAudioPlayer() {
    	// Capture starts first so that its session id exists for the track; this runs even when a
    	// track already exists.
    	int session = startCollect();
        if (mAudioTrack != null) return;
        if (getPlaySampleRate() <= 0) return;

        // Now that a rate exists, any stored speaker mode is applied.
        setSpeakerMode(isSpeakerMode, isCallMode);
        int channel_config = mPlayChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int format = AudioFormat.ENCODING_PCM_16BIT;
        // The track is 16-bit, stereo for two play channels and mono otherwise.
        int buffer_size = AudioTrack.getMinBufferSize(getPlaySampleRate(), channel_config, format);
        // 有采集会话时绑定到同一会话以开启aec
        if (session > 0){
        	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, getPlaySampleRate(), channel_config, format, buffer_size, AudioTrack.MODE_STREAM, session);
        }else{
        	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, getPlaySampleRate(), channel_config, format, buffer_size, AudioTrack.MODE_STREAM);
        }
        mAudioTrack.play();
        ZJLog.d("Audio player init success");
    }

    private void configAudioPlayer() {
    	// Fallback: with configCollect(44100, 1, ...) and no configPlay, the track plays at 44100
    	// Hz mono.
    	if (mPlaySampleRate <= 0 && mCollectSampleRate > 0) mPlaySampleRate = mCollectSampleRate;
    	if (mPlayChannels <= 0 && mCollectChannels > 0) mPlayChannels = mCollectChannels;
    }
    
    private void releaseAudioPlayer() {
        if (mAudioTrack != null) {
            mAudioTrack.pause();
            mAudioTrack.release();
            mAudioTrack = null;
            ZJLog.d("Audio player is released");
        }
    }

    private void initAudioCollecter() {
    	if (mAudioCollecter != null) return;
    	mAudioCollecter = new ZJAudioCollecter(mContext);
        ZJLog.d("Audio player init collecter");
    }

    private void configAudioCollecter() {
    	initAudioCollecter();
    	// The reverse fallback: capture takes the play format when no collect format is set.
    	if (mCollectSampleRate <= 0 && mPlaySampleRate > 0) mCollectSampleRate = mPlaySampleRate;
    	if (mCollectChannels <= 0 && mPlayChannels > 0) mCollectChannels = mPlayChannels;
    	mAudioCollecter.config(mCollectSampleRate, mCollectChannels, mCollectBitrate);
    }

    private void releaseAudioCollecter() {
    	if (mAudioCollecter != null) {
    		mAudioCollecter.stop();
    		mAudioCollecter = null;
            ZJLog.d("Audio collecter is released");
        }
    	// The collect format and the AAC flag are cleared along with the collecter and its
    	// listener, since a new collecter is made next time; the bitrate is kept.
    	mCollectSampleRate = 0;
    	mCollectChannels = 0;
        isCollectAAC = false;
    }

    public void configCollect(int samplerate, int channels, int bitrate) {
    	mCollectSampleRate = samplerate;
    	mCollectChannels = channels;
    	mCollectBitrate = bitrate;
    }
    
    public void setOnAudioRecordListener(ZJAudioCollecter.OnAudioRecordListener listener) {
    	// Creates the collecter if needed so the listener can be set before start; startCollect
    	// then reuses that instance.
    	initAudioCollecter();
    	mAudioCollecter.setOnAudioRecordListener(listener);
    }

    private int startCollect() {
    	// 未开启aec且未配置采集时不采集
    	if (mAecEnable == false && mCollectSampleRate <= 0) return -1;
        
        configAudioCollecter();
        
        // Passing the flag before starting matters: the collecter stores it and builds its echo
        // canceler once the recorder exists.
        setEnableAec(mAecEnable);
        // The session id is -1 if the collecter returned early, for example without record
        // permission, and the track is then built without a session.
        if (isCollectAAC) mAudioCollecter.start();
        else mAudioCollecter.startPCM();

        // 采集会话id, 播放时用于aec
        return mAudioCollecter.getSessionId();
    }

    public void stopCollect() {
        releaseAudioCollecter();
    }

	public void setEnableAec(boolean enable) {
        // A collecter is created even when AEC is being disabled.
        mAecEnable = enable;
        initAudioCollecter();
        mAudioCollecter.setEnableAec(enable);
    }

}
