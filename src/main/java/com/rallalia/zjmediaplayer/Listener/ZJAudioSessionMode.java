/*
 * Source-only int constants naming the audio session models that ZJAudioSessionManager switches on
 * in changeMode and adjustSilentVolume.
 */
package com.rallalia.zjmediaplayer.Listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ZJAudioSessionMode {
    int Off = 0; // 静音
    int Normal = 1; // 默认 AudioManager.MODE_NORMAL
    int Speaker = 2; // 扬声器
    int VOIP = 3; // VOIP，语音通话
    int VOIPSpeaker = 4; // VOIP，扬声器
    int SoloAmbient = 5; // 独占环境
    int SpeakerHeadset = 6; // 蓝牙耳机
}
