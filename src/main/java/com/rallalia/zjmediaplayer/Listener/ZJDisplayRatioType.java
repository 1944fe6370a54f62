/*
 * Values 0 to 2 are fill strategies and 3 to 5 name fixed aspect ratios; with source retention,
 * the annotation itself is not kept in compiled classes.
 */
package com.rallalia.zjmediaplayer.Listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 视频显示的缩放模式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ZJDisplayRatioType {
    int ScaleAspectFit = 0; // 等比例缩放，画面完整显示在View内，可能会有黑边
    int ScaleToFill = 1; // 不保持原始画面比例，将画面缩放到填满整个View，画面不会显示出View边界
    int ScaleAspectFill = 2; // 等比例缩放，直到画面填满View;如果原始比例和View的比例不一致，水平或者垂直方向上会有部分画面被裁切掉，画面不会显示黑边
    int R_1_1 = 3;
    int R_16_9 = 4;
    int R_4_3 = 5;
}
