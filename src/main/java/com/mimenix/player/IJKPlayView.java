/*
 * Wraps an IjkMediaPlayer in a SurfaceView and exposes it through PlayerControl. setVideoPath
 * stores the URI and posts message 999, and openVideo needs both that URI and a created surface,
 * so whichever arrives last opens the player. state tracks what the player is doing and
 * targetState what callers asked for; start and pause before preparation only record the target,
 * and preparedListener then applies it together with any pendingSeek. Player listeners are
 * forwarded to PlayCallback, with the mapping noted at each listener. Releases after surface
 * destruction run on a dedicated HandlerThread, and seeks run on new threads under the view's
 * lock.
 */
package com.mimenix.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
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

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IJKPlayView extends SurfaceView implements PlayerControl {
	
	
	
	public String tag = "IJKPlayView";
	// Transitional states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    
    // 记录状态
    public int state      		 = STATE_IDLE;
    public int targetState      = STATE_IDLE;
    public SurfaceHolder surfaceHolder      = null;
    public IjkMediaPlayer mediaPlayer        = null;
    public PlayCallback playCallback = null;
    public Context context = null;

    /**
     * Started once in init and quit when the view is detached; only releasePlayer(true) posts work
     * to it.
     */
    public HandlerThread handlerThread = new HandlerThread("IJKPlayView");
    public Handler handler = null;
	
	public IJKPlayView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public IJKPlayView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, which already calls init, so init runs
        // twice here; the isAlive check in init keeps the thread from being started twice.
        this(context, attrs, 0);
        this.context = context;
        init();
    }
	
	public IJKPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is gone: its release thread ends once the releases already posted have run.
		handlerThread.quitSafely();
	}

	public final void init() {
		videoWidth = 0;
		videoHeight = 0;

		getHolder().addCallback(surfaceCallback);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		requestFocus();
		state = STATE_IDLE;
		targetState = STATE_IDLE;
		
		// On a second init call the thread is alive and handler keeps the instance created the
		// first time.
		if(!handlerThread.isAlive()){
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
	}

	/**
     * 视频宽
     */
    public int videoWidth;
    /**
     * 视频高
     */
    public int videoHeight;
    public Uri videoUri;
    public Map<String, String> headers;
	/**
	 * Cached duration in ms; -1 means unknown. openVideo resets it and getDuration resets it
	 * whenever the player is not in a playback state.
	 */
	public int duration;
	public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// A destroyed surface releases the player and clears the target, so playback does not
			// resume by itself.
			releasePlayer(true);
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			// Opens the player only if setVideoPath already supplied a URI; otherwise message 999
			// opens it later.
			openVideo();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			surfaceHolder = holder;
			// True when the surface size equals the video size; only then, and with a playing
			// target, is playback resumed after any pending seek.
			boolean newSize = (videoWidth == width && videoHeight == height);
			boolean isValidState = (targetState == STATE_PLAYING);
			
			if (isValidState && newSize) {
				if (pendingSeek != 0) {
					seekTo(pendingSeek);
				}
				start();
			}
		}
	};
	
	//播放时机
	@Override
	public void start() {
		// Before preparation finishes, this only records the target, and onPrepared then starts.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			state = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
	}
	
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 999 comes from setVideoPath; any other message, in practice 998 from
			// infoListener, clears the background.
			if(msg.what == 999) {
				openVideo();
				requestLayout();
				invalidate();
			} else {
				setBackgroundColor(Color.TRANSPARENT);
			}
			super.handleMessage(msg);
		}
	};
	
	public final void openVideo() { 
        if (videoUri == null || surfaceHolder == null) {
            return;
        }
        
        // Sends the music-service "pause" command broadcast, asking a music player listening for
        // it to stop before this one starts.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        getContext().sendBroadcast(intent);
        // Frees any previous player at once while keeping targetState, so a start requested
        // earlier still applies to the new player.
        releasePlayer(false);
        try {
            mediaPlayer = new IjkMediaPlayer();
            
            // Turns on mediacodec decoding and sets the overlay format to RV32.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            
            //准备完成后不自动播放
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            // 硬解
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-mpeg2", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-mpeg4", 1);

            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);

            // Further tuning: packet buffering off, frame dropping on, and a maximum buffer of 100
            // * 1024 = 102400.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "find_stream_info", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "render-wait-start", 1L);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 1);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 100 * 1024);
            // Forces getDuration to read the length of the new media.
            duration = -1;
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            // Recorded before the data source is set; getStartTime returns it.
            startTime = System.currentTimeMillis();

            mediaPlayer.setDataSource(context, videoUri, headers);
            if(surfaceHolder != null) {
            	mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; preparedListener runs when the media is ready.
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
            // A start requested before opening is kept as PLAYING; otherwise the target becomes
            // PREPARED.
            if (targetState != STATE_PLAYING) {
                targetState = STATE_PREPARED;
            }
        } catch (IOException ex) {
            // Each failure while opening puts the view in the error state and reports
            // MEDIA_ERROR_UNKNOWN with extra 0.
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
		} 
    }
	
	public IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(IMediaPlayer mp) {
			// Under the view's lock, so a seek on its own thread either sees the player ready or
			// has left its position in pendingSeek before it is read below.
			synchronized (IJKPlayView.this) {
				state = STATE_PREPARED;
			}
			
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if(playCallback != null){
				// The callback receives the video width and height.
				playCallback.onProgress(videoWidth, videoHeight);
			}
			// A positive value is a seek requested before the player was ready; setVideoPath
			// resets it to 0.
			int seekToPosition = pendingSeek;
			if (seekToPosition > 0) {
				seekTo(seekToPosition);
			}
			// Applies a start requested while the player was preparing.
			if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};
	public long startTime;
    @Override
    public void setVideoPath(String path) {
        // An empty path leaves the current video and URI untouched.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoUri = Uri.parse(path);
        pendingSeek = 0;
        // Removing first means several quick calls open the player only once, with the last URI.
        messageHandler.removeMessages(999);
        messageHandler.sendEmptyMessage(999);
    }
    public long seekCompleteTime;
    public int pendingSeek;
    public long seekTime;
    
	public IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Reported only from a playback state; the callback receives onPrepared for the end of
            // playback.
            if (playCallback != null && isInPlaybackState()) {
                state = STATE_PLAYBACK_COMPLETED;
                targetState = STATE_PLAYBACK_COMPLETED;
				playCallback.onPrepared();
            }        
      }
    };

	public IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled by this listener.
			state = STATE_ERROR;
            targetState = STATE_ERROR;
            if (playCallback != null) {
                playCallback.onError(what, extra);
            }        
			return true;
		}
	};

	public IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
		
		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			// Each info event is forwarded and pushes message 998 to 300 ms later, so the
			// background clears 300 ms after the last event of a burst.
			if(playCallback != null) {
				playCallback.onSeek(what, extra);
				messageHandler.removeMessages(998);
				messageHandler.sendEmptyMessageDelayed(998, 300);
				return true;
			} else
			return false;
		}
	};

	public IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
		//调用seek完成
		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			// Recorded when a seek finishes; the callback's onCompletion then runs.
			seekCompleteTime = System.currentTimeMillis();

			if(playCallback != null){
				playCallback.onCompletion();
			}
		}
	};
	
	 public final void notifyError(int extra) {
	        // Transition to the error state before sending the error message
	        state = STATE_ERROR;
	        targetState = STATE_ERROR;
	        if (playCallback != null) {
	            playCallback.onError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
	        } 
	    }
	 
	 
	public final synchronized void releasePlayer(boolean cleartargetstate) {
        // With an idle target nothing was opened or the player was already released, so the call
        // does nothing.
        if (targetState == STATE_IDLE) {
            return;
        }
        state = STATE_IDLE;
        if (cleartargetstate) {
        	targetState = STATE_IDLE;
        	
        	// Stop and release of this player happen later on the handler thread; mediaPlayer is
        	// cleared now, so a player that openVideo makes meanwhile is kept. stop throws
        	// IllegalStateException if the player cannot be stopped, and that case is ignored.
        	final IjkMediaPlayer player = mediaPlayer;
        	mediaPlayer = null;
        	handler.post(new Runnable() {
        		public void run() {
	        		if (player != null) {
	        			try {
	        				player.stop();
	        			} catch(IllegalStateException e) {
	        				// 播放器已不在可停止的状态
	        			}
	        			player.release();
	        		}
        		}
        	});
        } else {
        	// The path used by openVideo: the old player is released on the calling thread before
        	// a new one is made.
        	if (mediaPlayer != null) {
    			mediaPlayer.release();
    		}
    		mediaPlayer = null;
        }
	 }	 
	
	    
    
    public boolean isInPlaybackState() {
        // True only for a player that is prepared, playing, paused or completed.
        return (mediaPlayer != null &&
                state != STATE_ERROR &&
                state != STATE_IDLE &&
                state != STATE_PREPARING);
    }
    
    public boolean isPlaying() {
    	return isInPlaybackState() && (mediaPlayer == null ? false :mediaPlayer.isPlaying());
    }
    public void pause() {
    	if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Marked paused even if the player was not playing; targetState is always set, so a
            // later prepare will not start playback.
            state = STATE_PAUSED;
    	}
        targetState = STATE_PAUSED;
    }
    
    public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return (int) mediaPlayer.getCurrentPosition();
		}
		return 0;
	}
    
    public int getDuration() {
        if (isInPlaybackState()) {
        	// The first positive value read is cached; outside a playback state -1 is returned,
        	// which VodActivity clamps against.
        	if (duration > 0) return duration;
        	duration = (int) mediaPlayer.getDuration();
        	return duration;
        }
        duration = -1;
        return duration;
	}
    
    public long getStartTime(){
    	return startTime;
    }

    /**
     * 设置Header
     * @param headers
     */
    @Override
    public void setHeader(Map<String, String> headers) {
        this.headers = headers;
    }
	
    /**
     * 在播放过程会回调
     *
     * @param playCallBack
     */
    @Override
    public void setPlayCallBack(PlayCallback playCallBack) {
        this.playCallback = playCallBack;
    }

	public void seekTo(final int msec) {
		// Each call starts its own thread; when the player is not ready the position is kept in
		// pendingSeek for preparedListener or surfaceChanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The view's lock keeps a release from clearing the player between check and use.
				synchronized (IJKPlayView.this) {
					if (isInPlaybackState()) {
						seekTime = System.currentTimeMillis();
						mediaPlayer.seekTo(msec);
						// Zero means no seek is waiting.
						pendingSeek = 0;
					} else {
						pendingSeek = msec;
					}
				}
			}
		}).start();
	}

	@Override
	public synchronized void release() {
		// Unlike releasePlayer(true), this stops and releases on the calling thread and always
		// leaves both states idle.
		if (mediaPlayer != null && state != STATE_IDLE){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = STATE_IDLE;
		targetState = STATE_IDLE;
	}

}
