/*
 * Plays raw 16-bit PCM chunks through a streaming AudioTrack. start and stop gate playback, and
 * each loadPcmData call feeds one chunk, which is dropped while muted or stopped. The track is
 * built lazily from the first accepted chunk's sample rate and channel count. It is released by
 * stop, or whenever a chunk arrives in a different format. The speaker mode is stored by
 * setCloseFreeHandsSpeaker and applied to the shared session manager when a track is built.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;

public class ZJMediaAudioPlayer {

    private AudioTrack mAudioTrack = null;

    private int mAudioSampleRate = 0;

    private int mAudioChannels = 1;

    private boolean isPlay = false;

    public boolean mMute = false;

    public void start(){

        isPlay = true;
    }

    public void stop(){

        isPlay = false;

        releaseAudioPlayer();
    }

    private Boolean isCloseFreeHandsSpeaker = null;

    public void setCloseFreeHandsSpeaker(Boolean val){

        isCloseFreeHandsSpeaker = val;

        // Before any chunk has set a sample rate, the choice is only stored, and initAudioPlayer
        // applies it later.
        if (mAudioSampleRate == 0) return;

        if (isCloseFreeHandsSpeaker != null) {
            if (isCloseFreeHandsSpeaker)
                ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIP);// 关闭免提
            else
                ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.VOIPSpeaker);// 打开免提
            // An explicit choice is applied once and then cleared, so the next call, such as the
            // one from initAudioPlayer, reverts to Speaker.
            isCloseFreeHandsSpeaker = null;
        } else
            ZJAudioSessionManager.shared().changeMode(ZJAudioSessionMode.Speaker);// 默认状态
    }


    public void loadPcmData(byte[] pcmData,int sampleRate, int channels){

        // A format change, such as 44100 Hz stereo after 16000 Hz mono, releases the track so the
        // next one is built with the new settings. This check runs even while muted or stopped.
        if (mAudioSampleRate != sampleRate || mAudioChannels != channels) {

            mAudioSampleRate = sampleRate;

            mAudioChannels = channels;

            releaseAudioPlayer();

        }

        if (mMute) return;

        if (!isPlay) return;

        initAudioPlayer();

        play(pcmData);
    }

    private void initAudioPlayer() {

        if (mAudioTrack != null) return;

        setCloseFreeHandsSpeaker(isCloseFreeHandsSpeaker);

        // Any channel count other than 2 is played as mono.
        int channelConfig = mAudioChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int minBufSize = AudioTrack.getMinBufferSize(mAudioSampleRate, channelConfig, audioFormat);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, channelConfig, audioFormat, minBufSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    private void releaseAudioPlayer() {

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void play(byte[] audioData) {
        if (audioData == null) {
            return;
        }
        if (mAudioTrack == null) {
            return;
        }
        mAudioTrack.write(audioData, 0, audioData.length);
    }

}
