/*
 * Extends the stream player to play a path that may be a local file or a network address, and adds
 * pause, resume, seek and sniff control on the same native handle. Format options collected
 * through config are kept in a map. startURL pushes them, together with the pre-cache duration,
 * only when the path does not exist on disk, so local files skip both. The sniff setting is sent
 * again on every start. restart replays the stored path.
 */
package com.rallalia.zjmediaplayer;

import android.content.Context;

import com.rallalia.zjmediaplayer.Listener.ZJMediaPlayerListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 文件播放器
 */
public class ZJMediaPlayer extends ZJMediaStreamPlayer {
    /**
     * Starts true, and every startURL sends the last value to the native player again.
     */
    private boolean m_bSniffAll = true;
    /**
     * Sent to the native player only for non-file paths; the native parameter it fills is named
     * msDuration.
     */
    public int preCacheDuration = 0;
    /**
     * Null until the first option is added. An empty param clears the map but keeps the map
     * object.
     */
    private Map<String, String> optFormatDic = null;

    public ZJMediaPlayer(Context context) {
        super(context);
    }

    /**
     * 配置参数
     * @param key
     * @param param
     * @param value
     */
    public void config(int key, String param, String value) {
        switch (key) {
            case ZJMediaPlayerListener.ZJ_MEDIA_OPT_FORMAT: {
                // A null or empty param clears every stored option. The next non-file startURL
                // then sends one empty pair instead of the options.
                if (param == null || param.length() == 0) {
                    if (optFormatDic != null) {
                        optFormatDic.clear();
                    }
                    return;
                }

                if (optFormatDic == null) {
                    optFormatDic = new HashMap<String, String>();
                }

                // Setting the same param again overwrites its earlier value.
                optFormatDic.put(param, value);
                break;
            }
        }
    }

    /**
     * 播放路径
     * 路径可以是文件又可以是地址
     * @param url
     */
    public void startURL(String url) {
        // A null argument keeps the stored path.
        if (url != null) {
            this.url = url;
        }

        if (this.url == null) return;

        File f = new File(this.url);
        // Only a path that exists on disk counts as a file; any other string, such as a network
        // address, takes the option branch below.
        boolean isFile = f.exists();

        if (!isFile) {
            ZJMediaStreamPlayerJni.SetPreCacheDuration(mPlayerAddr, preCacheDuration);
            if (optFormatDic != null) {
                if (optFormatDic.size() > 0) {
                    Iterator<Map.Entry<String, String>> iter = optFormatDic.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        ZJMediaStreamPlayerJni.SetOptFormtParam(mPlayerAddr, ZJMediaPlayerListener.ZJ_MEDIA_OPT_FORMAT, entry.getKey(), entry.getValue());
                    }
                } else {
                    // The map exists but is empty, so the options were cleared; one empty pair
                    // tells the native side so.
                    ZJMediaStreamPlayerJni.SetOptFormtParam(mPlayerAddr, ZJMediaPlayerListener.ZJ_MEDIA_OPT_FORMAT, "", "");
                }
            }
        }

        // The sniff flag is applied before StartURL so it is in effect when playback opens.
        this.setSniffAllEnable(m_bSniffAll);
        ZJMediaStreamPlayerJni.StartURL(mPlayerAddr, this.url, isFile);
    }

    /**
     * 通过当前路径重播
     * @return
     */
    public boolean restart() {
        if (url == null) {
            return false;
        }

        // Passing the stored url back in leaves it unchanged and repeats the whole option and
        // sniff setup.
        this.startURL(url);
        return true;
    }

    /**
     * 暂停
     */
    public void pause() {
        ZJMediaStreamPlayerJni.Pause(mPlayerAddr);
    }

    /**
     * 恢复
     */
    public void resume() {
        ZJMediaStreamPlayerJni.Resume(mPlayerAddr);
    }

    /**
     * 跳转
     * @param msTime
     * @return
     */
    public boolean seek(int msTime) {
        return ZJMediaStreamPlayerJni.Seek(mPlayerAddr, msTime);
    }

    /**
     * 嗅探所有文件
     * @param bSniffAll     true表示可以嗅探所有文件
     */
    public void setSniffAllEnable(boolean bSniffAll) {
       // The value is stored so that later startURL calls reuse it, and it is also applied at
       // once.
       m_bSniffAll = bSniffAll;
       ZJMediaStreamPlayerJni.SetSniffAllEnable(mPlayerAddr, bSniffAll);
    }
}
