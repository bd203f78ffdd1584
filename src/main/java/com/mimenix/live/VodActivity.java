/*
 * Plays a recorded stream in an IJKPlayView and drives a seek bar, time labels, a pause icon and a
 * time tip that follows the bar. onCreate wires the views and, when the intent carries a "uri"
 * extra, runs a RedirectResolver on a new thread; playVideo and updatePlayPosition post
 * VideoPrepareTask and SeekTask to the UI thread. uiHandler works by message code: 0 refreshes the
 * position every second, 1 hides the bar, 3 redraws the seek target and 4 performs a delayed seek.
 * The key handler, the seek bar listener, uiHandler and playCallback share seeking, seekPosition
 * and pendingSeek, and prepared, set in playCallback.onProgress, gates D-pad seeking.
 */
package com.mimenix.live;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.player.PlayCallback;
import app.live.util.AppUtils;
import app.live.util.LiveViewController;
import app.live.util.RedirectResolver;
import app.live.util.SeekTask;
import app.live.util.VideoPrepareTask;

import com.mimenix.player.IJKPlayView;
import com.hailuolive.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 回看 Activity
 */
public class VodActivity extends Activity {

	/**
	 * Holds the activity itself; case 3 of uiHandler reads the display density through it.
	 */
	public Context context;
	public IJKPlayView player;
	public LiveViewController helper;

	public View progressBar;
	public View seekbarParent;
	public SeekBar progressSeekbar;
	public TextView totalTime,currentTime,chooseTimeTip;

	public ImageView pauseImg;
	/**
	 * 当前是否快进快退
	 */
	public boolean seeking = false;
	/**
	 * Set only in playCallback.onProgress; until then left and right keys do nothing.
	 */
	public boolean prepared = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.vod_layout);
		context = this;
        player = findViewById(R.id.vod_videoView);
		progressBar = findViewById(R.id.vodProgressBar);
		seekbarParent = findViewById(R.id.seekbar_parent);
		chooseTimeTip = findViewById(R.id.chooseTime_tip);
		pauseImg = findViewById(R.id.pauseImg);

		progressSeekbar = findViewById(R.id.progressSeekbar);
		// A drag only moves the displayed target through message 3; the player seeks once the
		// finger lifts, in onStopTrackingTouch.
		progressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				// 快进快退
				if(fromUser) {
					// 移除隐藏seekbar的事件
					uiHandler.removeMessages(1);
					// Stops message 0 from overwriting the bar while the user drags; it is cleared
					// again in playCallback.onCompletion once the seek finishes.
					seeking = true;
					seekPosition = position;
                    // Removing before sending keeps at most one redraw queued however fast
                    // progress events arrive.
                    uiHandler.removeMessages(3);
                    uiHandler.sendEmptyMessage(3);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(player !=null){
					// The bar's max is set to the duration in onProgress, so its progress is
					// already a position in milliseconds.
					player.seekTo(seekBar.getProgress());
				}
			}
		});
		currentTime = findViewById(R.id.currentTime);
		totalTime = findViewById(R.id.totalTime);

		String uri = getIntent().getStringExtra("uri");
		// With no "uri" extra no stream is resolved and nothing plays.
		if(!TextUtils.isEmpty(uri)){
			new Thread(new RedirectResolver(this,uri)).start();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Drops pending messages so the refresh loop and any delayed seek do not run while
		// stopped. A key seek within its 2 s window is discarded, and its state with it.
		if (uiHandler != null){
			uiHandler.removeMessages(0);
			uiHandler.removeMessages(1);
			uiHandler.removeMessages(3);
			uiHandler.removeMessages(4);
		}
		seeking = false;
		pendingSeek = -1;

		super.onStop();
	}

	/**
	 * 设置控件是否可见
	 * @param visible
	 */
	public final void setControlsVisible(boolean visible){
		seekbarParent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static void setProgressBarVisible(VodActivity activity, boolean visible){
		activity.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static void setSeekbarVisible(VodActivity activity, boolean visible){
		activity.seekbarParent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs on the main looper, so every case may touch views; codes 0, 1, 3 and 4 are used,
	 * anything else is ignored.
	 */
	public Handler uiHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// While seeking the player is not polled, so the bar keeps showing the target; the
				// loop still reposts itself below until onStop removes it.
				if(!seeking){
					int currentPosition = 0;
					if(player != null){
						currentPosition = player.getCurrentPosition();
					}
					progressSeekbar.setProgress(currentPosition);
					currentTime.setText(AppUtils.formatDuration(currentPosition));
				}
				uiHandler.sendEmptyMessageDelayed(0, 1000);
				break;
			case 1:
				// 隐藏seekbar
				setSeekbarVisible(VodActivity.this, false);
				break;
			case 3:
				// 更新seek位置的显示
                if(seekPosition <= 0) {
                    seekPosition = 0;
                } else if(seekPosition > player.getDuration()) {
                    seekPosition = player.getDuration();
                }
                int position = seekPosition;
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chooseTimeTip.getLayoutParams();
                // Fraction of the media the target sits at; 30000 of 120000 ms gives 0.25.
                float ratio = (float) position / player.getDuration();
                // 时间提示跟随进度条位置，另加40dp左边距
                layoutParams.leftMargin = (int) ((progressSeekbar.getMeasuredWidth()
                        - chooseTimeTip.getMeasuredWidth() / 2) * ratio)
                        + (int) (context.getResources().getDisplayMetrics().density * 40.0F + 0.5F);
                chooseTimeTip.setLayoutParams(layoutParams);
                chooseTimeTip.setText(AppUtils.formatDuration(position));
                if(chooseTimeTip.getVisibility() != View.VISIBLE) {
                    chooseTimeTip.setVisibility(View.VISIBLE);
                }
                // The bar and the current time label also jump to the target, so all three agree
                // while seeking.
                progressSeekbar.setProgress(seekPosition);
                String time = AppUtils.formatDuration(seekPosition);
                if(currentTime != null && !TextUtils.isEmpty(time)) {
                    currentTime.setText(time);
                }
				break;
			case 4:
				//设置播放位置
				if(player != null){
					// Clamped again because the target can be set here long after message 3 drew
					// it.
					if(seekPosition > 0) {
						if(seekPosition >= player.getDuration()) {
							seekPosition = player.getDuration();
						}
					} else {
						seekPosition = 0;
					}
					// IJKPlayView.seekTo runs on its own thread; completion comes back through
					// playCallback.onCompletion.
					player.seekTo(seekPosition);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * -1 means no key seek is under way; otherwise it holds the last key target, so presses add
	 * up. It is reset in onStop and playCallback.onCompletion.
	 */
	public int pendingSeek = -1;
	/**
	 * The seek target in milliseconds shared by the key handler, the seek bar listener and
	 * messages 3 and 4.
	 */
	public int seekPosition = 0;

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// 暂停，开始
				if (player != null) {
					// Pausing shows the icon and the controls; resuming hides both.
					if (player.isPlaying()) {
						pauseImg.setVisibility(View.VISIBLE);
						player.pause();
						setControlsVisible(true);
					} else {
						pauseImg.setVisibility(View.GONE);
						player.start();
						setControlsVisible(false);
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (prepared) {
					// 快进快退
					if (pendingSeek == -1) {
						// The first press steps from the playing position, later ones from the
						// last target: three right presses from 10000 ms give 15000, 20000 and
						// 25000.
						pendingSeek = player != null ? player.getCurrentPosition() : 0;
					}
					seeking = true;
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							seekPosition = pendingSeek - 5000;
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							seekPosition = pendingSeek + 5000;
							break;
					}
					// The target stays within 0..duration, so a press the other way moves at once.
					seekPosition = Math.max(0, Math.min(seekPosition, player.getDuration()));
					pendingSeek = seekPosition;
					uiHandler.removeMessages(3);
					uiHandler.sendEmptyMessage(3);						//更新UI
					uiHandler.removeMessages(4);
					// Each press restarts the 2 s delay, so the player seeks once, 2 s after the
					// last press.
					uiHandler.sendEmptyMessageDelayed(4, 2000);		//延迟2秒seek
					setControlsVisible(true);
				}
				break;
			default:
				break;
		}

		// The result of the default handling is returned, so these keys are not consumed here.
		return super.onKeyDown(keyCode, event);
	}

	public static void playVideo(VodActivity activity, final String url){
		// Lets a background thread, such as the resolver, start playback on the UI thread.
		activity.runOnUiThread(new VideoPrepareTask(activity,url));
	}

	//更新播放位置
	public static void updatePlayPosition(final VodActivity ctx, final int playPosition) {
		ctx.runOnUiThread(new SeekTask(ctx, playPosition));
	}


	/**
	 * In IJKPlayView, onProgress is called from the prepared listener with the video width and
	 * height, onCompletion from the seek-complete listener, and onSeek from the info listener with
	 * info codes.
	 */
	public PlayCallback playCallback = new PlayCallback() {

		@Override
		public void onPrepared() {
		}

		/**
		 * 初始化完成
		 */
		@Override
        public void onProgress(int total, int position) {
			// Starts playback and sets the bar's max to the duration, then shows the bar for 4000
			// ms before message 1 hides it.
			player.start();
			prepared = true;
			int duration = player.getDuration();
			progressSeekbar.setMax(duration);
			totalTime.setText(AppUtils.formatDuration(duration));
			setSeekbarVisible(VodActivity.this, true);
			// 延迟隐藏底部条
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 4000);
			// 更新时间到UI
			uiHandler.sendEmptyMessage(0);
		}

		/**
		 * seek完成
		 */
		@Override
		public void onCompletion() {
			// Clears the key seek state so the next press starts from the new position, and ends
			// seeking so message 0 polls again; playback restarts even if it was paused before the
			// seek.
			pendingSeek = -1;
			seekPosition = 0;
			seeking = false;
			seekbarParent.setVisibility(View.GONE);
			pauseImg.setVisibility(View.GONE);
			if(chooseTimeTip != null){
				chooseTimeTip.setVisibility(View.GONE);
			}
			if(player != null){
				player.start();
			}
		}

		@Override
		public void onError(int total, int position) {

		}

        @Override
        public void onSeek(int what, int extra) {
            // A spinner is shown while buffering and hidden when buffering ends or the first video
            // frame renders.
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    setProgressBarVisible(VodActivity.this, true);
                    break;
                }
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    setProgressBarVisible(VodActivity.this, false);
                    break;
            }
        }
    };

}
