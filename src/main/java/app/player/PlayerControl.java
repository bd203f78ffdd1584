/*
 * Control contract for a video player: header map, source path, callback and visibility are set
 * first, then start plays and release frees resources.
 */
package app.player;

import java.util.Map;

/**
 * 抽象对视频播放的控制.
 */
public interface PlayerControl {

    /**
     * 释放资源.
     */
    void release();

    /**
     * 开始播放.
     */
    void start();

    void setHeader(Map<String, String> authorization);

    void setVideoPath(String videoPath);

    void setPlayCallBack(PlayCallback callBack);

    /**
     * 设置显示与隐藏.
     * @param visibility ...
     */
    void setVisibility(int visibility);
}
