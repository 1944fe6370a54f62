/*
 * Process-wide singleton that wraps the system AudioManager to switch audio routing between
 * earpiece, speakerphone and Bluetooth SCO, adjust stream volume, and request or release audio
 * focus. setContext must be called first: until a context is stored, every method returns early or
 * a fallback value (0, false, or true for the speaker query). The first getModel call records the
 * device's audio mode in lastModel; dispose restores that mode and clears the record, so the next
 * setContext captures it again. changeMode runs adjustSilentVolume before it changes the routing,
 * so the target stream is not left silent.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.Listener.ZJAudioSessionMode;
import com.rallalia.zjmediaplayer.utils.PermissionUtils;

/**
 处理音频会话的管理
 */
public class ZJAudioSessionManager {
    /**
     * Created lazily by shared(); the method is synchronized so two threads making the first call
     * at once still get a single instance.
     */
    private static ZJAudioSessionManager mInstance = null;
    private Context mContext = null;
    /**
     * Sentinel -100 means no original mode has been captured yet; getModel fills it once and
     * dispose resets it.
     */
    private int lastModel = -100;
    private int sessionModel = ZJAudioSessionMode.Speaker;

    public static synchronized ZJAudioSessionManager shared(){
        if (null == mInstance) {
            mInstance = new ZJAudioSessionManager();
        }
        return mInstance;
    }

    public void setContext(Context context){
        if (null == context){
            return;
        }

        // Only the application context is kept, so the singleton does not hold on to an Activity
        // after that Activity is gone.
        mContext = context.getApplicationContext();

        // Called for its side effect: it records the current mode as the one to restore in
        // dispose.
        getModel();
    }

    public Context getContext(){
        return mContext;
    }

    @SuppressLint("WrongConstant")
    public int getModel(){
        if (null == mContext){
            return 0;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentModel = audioManager.getMode();
        // Only the first reading after construction or dispose is stored, so later calls never
        // overwrite the mode to be restored.
        if (-100 == lastModel){
            lastModel = audioManager.getMode();
            Log.d("ZJMediaPlayer", "Audio session current mode:"+currentModel);
        }
        return currentModel;
    }

    public void changeMode(int model){
        if (null == mContext){
            return;
        }

        // Without MODIFY_AUDIO_SETTINGS the whole request is dropped, and sessionModel keeps its
        // previous value.
        if (false == PermissionUtils.checkPermission(mContext, Manifest.permission.MODIFY_AUDIO_SETTINGS)){
            ZJLog.e("No audio settings permission");
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Runs for every model, including Off, which has no case below; so Off only mutes the
        // music stream and is then recorded in sessionModel.
        adjustSilentVolume(model);
        switch (model) {
            case ZJAudioSessionMode.Normal:
                audioManager.setMode(AudioManager.MODE_NORMAL);
                break;
            case ZJAudioSessionMode.Speaker:
            // Speaker and SoloAmbient route the same way: normal mode, Bluetooth SCO torn down,
            // speakerphone on.
            case ZJAudioSessionMode.SoloAmbient:
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(true);
                break;
            case ZJAudioSessionMode.VOIP:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                break;
            case ZJAudioSessionMode.VOIPSpeaker:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                break;
            // Routes audio through a Bluetooth headset by starting SCO in communication mode, with
            // the speakerphone off.
            case ZJAudioSessionMode.SpeakerHeadset:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                break;
        }

        sessionModel = model;
    }

    public void adjustSilentVolume(int model){
        if (null == mContext){
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int streamType = AudioManager.STREAM_MUSIC;
        // -1 means keep the current volume; only Off forces the volume to 0.
        int setVolume = -1;
        switch (model) {
            case ZJAudioSessionMode.Off:
                setVolume = 0;
                streamType = AudioManager.STREAM_MUSIC;
                break;
            // Normal is the only model that adjusts the voice-call stream; every other model
            // targets the music stream.
            case ZJAudioSessionMode.Normal:
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
            case ZJAudioSessionMode.Speaker:
            case ZJAudioSessionMode.SoloAmbient:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case ZJAudioSessionMode.VOIP:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case ZJAudioSessionMode.VOIPSpeaker:
            case ZJAudioSessionMode.SpeakerHeadset:
                streamType = AudioManager.STREAM_MUSIC;
                break;
        }

        if (setVolume < 0) {
            setVolume = audioManager.getStreamVolume(streamType);
            // A silent stream is raised to half its maximum, truncated toward zero: a maximum of
            // 15 gives 7.
            if (0 == setVolume) {
                int maxVolume = audioManager.getStreamMaxVolume(streamType);
                setVolume = (int) (maxVolume * 0.5);
            }
        }
        // FLAG_PLAY_SOUND plays a feedback tone with the change.
        audioManager.setStreamVolume(streamType, setVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     是否连接了耳机
     */
    public boolean isWiredHeadsetOn(){
        if (null == mContext){
            return false;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     是否连接了蓝牙
     */
    public boolean isBluetoothA2dpOn(){
        if (null == mContext){
            return false;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isBluetoothA2dpOn();
    }

    /**
     * 是否打开扬声器
     */
    public boolean isSpeakerphoneOn(){
        if (null == mContext){
            return true;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    /**
     请求音频焦点, 如有音乐播放则暂停
     */
    public void pauseMusic(AudioManager.OnAudioFocusChangeListener afChangeListener){
        if (null == mContext || null == afChangeListener){
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Permanent focus on the music stream asks other players to stop. The listener receives
        // later focus changes until dispose abandons focus with the same listener.
        audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressLint("WrongConstant")
    public void dispose(AudioManager.OnAudioFocusChangeListener afChangeListener){
        if (null == mContext){
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The mode is restored only if getModel captured one since the last dispose.
        if (-100 != lastModel){
            audioManager.setMode(lastModel);
        }
        lastModel = -100;
        // SCO is torn down only while it is on, for example after SpeakerHeadset.
        if (audioManager.isBluetoothScoOn()){
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        audioManager.unloadSoundEffects();

        if (null != afChangeListener){
            audioManager.abandonAudioFocus(afChangeListener);
        }
    }

    // 提升音量
    public void raiseVolume(){
        if (null == mContext){
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each call moves the volume up by one step and shows the system volume UI; nothing
        // happens when the volume is already at the maximum.
        if(currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    // 减少音量
    public void lowerVolume(){
        if (null == mContext){
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each call moves the volume down by one step; nothing happens when the volume is already
        // 0.
        if(currentVolume > 0){
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

        }
    };
}
