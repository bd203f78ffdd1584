package app.player;

/**
 * 播放过程中回调接口.
 */
public interface PlayCallback {

    /**
     * 准备播放完成.
     */
    void onPrepared();

    /**
     * 播放进度回调.
     *
     * @param length 进度
     * @param bufferSize 缓存大小
     */
    void onProgress(int length, int bufferSize);

    /**
     * 播放完成.
     */
    void onCompletion();

    /**
     * 播放出错
     *
     * @param what error type
     * @param extra extra type
     */
    void onError(int what, int extra);

    /**
     * 进度设置.
     * @param playingTime 当前播放时间
     * @param duration 视频总长度
     */
    void onSeek(int playingTime, int duration);
}
