/*
 * A SurfaceView that plays a URI with an Android MediaPlayer and keeps two states: playState, what
 * the player has reached, and targetState, what the caller wants. setVideoPath posts a reopen to
 * messageHandler, and surfaceCreated also calls openVideo, which does nothing until both a URI and
 * a surface holder exist, so whichever comes second builds the player. The player's listeners
 * update both states and forward events to the PlayCallback. start() called before preparation
 * only records the target, and onPrepared or surfaceChanged acts on it later. When the surface is
 * destroyed, the player is stopped and released on the HandlerThread started in initView.
 */
package com.mimenix.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.player.PlayCallback;
import app.player.PlayerControl;
import app.player.SeekTask;

import java.io.IOException;
import java.util.Map;

public class MediaPlayView extends SurfaceView implements PlayerControl {

    public String tag = "MediaPlayView";

    /**
     * isPlaybackState counts PREPARED, STARTED and PLAYBACK_COMPLETED as states in which the
     * player may be queried or started.
     */
    private static final int PLAY_ERROR = -1;
    private static final int PLAY_IDLE = 0;
    private static final int PLAY_PREPARING = 1;
    private static final int PLAY_PREPARED = 2;
    private static final int PLAY_STARTED = 3;
    private static final int PLAY_PLAYBACK_COMPLETED = 5;

    /**
     * Message codes for messageHandler: REOPEN_VIDEO_TASK runs openVideo, and any other code
     * clears the background.
     */
    private static final int REOPEN_VIDEO_TASK = 999;
    private static final int SETBACKGROUND_TASK = 998;

    /**
     * Filled from the player on prepare and on size change, and compared with the surface size in
     * surfaceChanged.
     */
    public int videoWidth;
    public int videoHeight;

    public int playState = PLAY_IDLE;
    public int targetState = PLAY_IDLE;
    public SurfaceHolder surfaceHolder = null;


    public Uri videoUri;
    public Map<String, String> headers;
    public MediaPlayer mediaPlayer = null;
    /**
     * Reset to -1 by openVideo so that getDuration queries the new media once.
     */
    public int cachedDuration;
    /**
     * setVideoPath resets this to 0; onPrepared seeks only when it is positive, while
     * surfaceChanged seeks whenever it is nonzero.
     */
    public int seekPosition;
    public long startTime;
    public long seekStartTime;
    public long lastSeekTime;
    public PlayCallback playCallBack = null;

    public Context context = null;

    /**
     * Background thread that stops and releases players for releasePlayer(true); it is started
     * once in initView and quit on detach.
     */
    public HandlerThread handlerThread = new HandlerThread("MediaPlayView");
    public Handler handler = null;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone: its worker thread ends once the releases already posted have run.
        handlerThread.quitSafely();
    }

    /**
     * Registers surfaceCallback so that the surface lifecycle drives openVideo and releasePlayer.
     * The isAlive guard matters because the two-argument constructor runs this twice, once through
     * the three-argument one.
     */
    public final void initView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        playState = PLAY_IDLE;
        targetState = PLAY_IDLE;
        if (!handlerThread.isAlive()) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }


    public MediaPlayView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MediaPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initView();
    }

    public MediaPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * An empty or null path is ignored. Removing any queued reopen first means rapid calls
     * collapse into one openVideo, which runs later on messageHandler's looper.
     */
    @Override
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoUri = Uri.parse(path);
        seekPosition = 0;
        messageHandler.removeMessages(REOPEN_VIDEO_TASK);
        messageHandler.sendEmptyMessage(REOPEN_VIDEO_TASK);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so openVideo
     * from setVideoPath runs there. SETBACKGROUND_TASK comes from infoListener.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REOPEN_VIDEO_TASK) {
                openVideo();
                requestLayout();
                invalidate();
            } else {
                MediaPlayView.this.setBackgroundColor(Color.TRANSPARENT);
            }
            super.handleMessage(msg);
        }
    };


    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            MediaPlayView.this.surfaceHolder = holder;
            boolean isValidState = (targetState == PLAY_STARTED);
            boolean hasValidSize = (videoWidth == w && videoHeight == h);
            if (isValidState && hasValidSize) {
                if (seekPosition != 0) {
                    SeekTask seekTask = new SeekTask(MediaPlayView.this, seekPosition);
                    new Thread(seekTask).start();
                }
                start();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MediaPlayView.this.surfaceHolder = holder;
            // 在这里只打开，不播放
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releasePlayer(true);
        }
    };


    public MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        // Reads the size from the player rather than from the width and height arguments.
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
        }
    };

    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // Records the prepared state, and starts playback when start() was asked for before.
            playState = PLAY_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // The callback's onProgress receives the video width and height, not a playback
            // position.
            if (playCallBack != null) {
                playCallBack.onProgress(videoWidth, videoHeight);
            }
            // The seek runs on its own thread via SeekTask, so it can overlap the start() below.
            if (seekPosition > 0) {
                SeekTask seekTask = new SeekTask(MediaPlayView.this, seekPosition);
                new Thread(seekTask).start();
            }
            // start() succeeds here because playState is already PREPARED, which isPlaybackState
            // accepts.
            if (targetState == PLAY_STARTED) {
                start();
            }
        }
    };

    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // Completion is reported through the callback's onPrepared. If no callback is set, or the
        // player is not in a playback state, the states stay as they are.
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playCallBack != null) {
                if (isPlaybackState()) {
                    playState = PLAY_PLAYBACK_COMPLETED;
                    targetState = PLAY_PLAYBACK_COMPLETED;
                    playCallBack.onPrepared();
                }
            }
        }
    };


    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Returning true tells MediaPlayer the error is handled, so it does not also call the
        // completion listener.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playState = PLAY_ERROR;
            targetState = PLAY_ERROR;
            if (playCallBack != null) {
                playCallBack.onError(what, extra);
            }
            return true;
        }
    };

    public MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

    public MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        // Each info event is passed on as onSeek and restarts a 300 ms timer, so the background
        // clears 300 ms after the last event in a burst. With no callback the event is left
        // unhandled.
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (playCallBack != null) {
                playCallBack.onSeek(what, extra);
                messageHandler.removeMessages(SETBACKGROUND_TASK);
                messageHandler.sendEmptyMessageDelayed(SETBACKGROUND_TASK, 300);
                return true;
            }
            return false;
        }
    };

    public MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        // Records when the seek finished and reports it through the callback's onCompletion.
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            lastSeekTime = System.currentTimeMillis();
            if (playCallBack != null) {
                playCallBack.onCompletion();
            }
        }
    };

    /**
     * Returns quietly until both a URI and a surface exist. Any previous player is released
     * synchronously first, which leaves targetState untouched so a pending start survives the
     * reopen.
     */
    public final void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }
        // 告诉其他应用，我们自个拿着声音进行播放。
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);

        releasePlayer(false);
        try {
            mediaPlayer = new MediaPlayer();
            cachedDuration = -1;
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(seekListener);
            // 开始时间
            startTime = System.currentTimeMillis();
            mediaPlayer.setDataSource(context, videoUri, headers);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once and onPrepared follows later. If it throws, playState
            // never becomes PREPARING and the catches below report the error.
            mediaPlayer.prepareAsync();
            playState = PLAY_PREPARING;
            // A start() requested earlier stays as the target; otherwise the target becomes
            // PREPARED.
            if (targetState != PLAY_STARTED) {
                targetState = PLAY_PREPARED;
            }
        } catch (IOException ex) {
            // Every failure while opening reaches the callback as onError(MEDIA_ERROR_UNKNOWN, 0).
            notifyError(0);
            return;
        } catch (IllegalArgumentException ex) {
            notifyError(0);
            return;
        } catch (IllegalStateException ex) {
            notifyError(0);
            return;
        } catch (SecurityException ex) {
            notifyError(0);
            return;
        }
    }

    @Override
    public void start() {
        if (isPlaybackState()) {
            mediaPlayer.start();
            playState = PLAY_STARTED;
        }
        targetState = PLAY_STARTED;
    }

    @Override
    public void release() {
        if (mediaPlayer != null && playState != PLAY_IDLE) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playState = PLAY_IDLE;
        targetState = PLAY_IDLE;
    }

    /**
     * errorNo reaches the callback as the extra value, and the what value is always
     * MEDIA_ERROR_UNKNOWN.
     */
    public final void notifyError(int errorNo) {
        playState = PLAY_ERROR;
        targetState = PLAY_ERROR;
        if (playCallBack != null) {
            playCallBack.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, errorNo);
        }
    }

    /**
     * Returns early when targetState is IDLE. The async path stops and releases on the handler
     * thread, swallowing an IllegalStateException from stop so release still runs. The sync path
     * releases without stopping and keeps targetState.
     */
    public final void releasePlayer(boolean async) {
        if (targetState == PLAY_IDLE) {
            return;
        }

        playState = PLAY_IDLE;
        if (async) {
            targetState = PLAY_IDLE;
            // 在后台线程中停止并释放播放器
            // The field is cleared now, so a player that openVideo makes meanwhile is kept.
            final MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        try {
                            player.stop();
                        } catch (IllegalStateException e) {
                            // 当前状态无法 stop，直接释放
                        }
                        player.release();
                    }
                }
            });

        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Requires a player that has finished preparing and has not failed.
     */
    public boolean isPlaybackState() {
        return mediaPlayer != null && playState != PLAY_ERROR && playState != PLAY_IDLE && playState != PLAY_PREPARING;
    }


    /**
     * Returns 0 whenever the player is not in a playback state.
     */
    public int getCurrentPosition() {
        if (isPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }


    /**
     * The first positive duration is cached: a first call returning 95000 makes later calls return
     * 95000 without asking the player. When the player is not ready, the cache is reset and -1 is
     * returned.
     */
    public int getDuration() {
        int duration = -1;
        if (isPlaybackState()) {
            if (cachedDuration > 0) {
                return cachedDuration;
            }
            duration = mediaPlayer.getDuration();
        }
        cachedDuration = duration;
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setHeader(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public void setPlayCallBack(PlayCallback playCallBack) {
        this.playCallBack = playCallBack;
    }
}
