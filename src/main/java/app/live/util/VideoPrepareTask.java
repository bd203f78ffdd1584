/*
 * Sets up the VOD player with a video path and the activity's play callback, and on phones adds
 * tap handling to the player view. A tap toggles the seek bar and the pause button together, syncs
 * the button image with the play state and attaches a handler that pauses or resumes playback. An
 * empty path leaves the player untouched.
 */
package app.live.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mimenix.LiveApplication;
import com.mimenix.live.VodActivity;
import com.hailuolive.R;

/**
 * 视频播放准备
 *
 */
public class VideoPrepareTask implements Runnable {

	public final String videoPath;
	public final VodActivity activity;
	
	public VideoPrepareTask(VodActivity activity, String path) {
		this.activity = activity;
		this.videoPath = path;
	}
	
	@Override
	public void run() {
		if (!TextUtils.isEmpty(videoPath)) {

			//设置uri
			activity.player.setVideoPath(videoPath);
			
			//设置回调
			activity.player.setPlayCallBack(activity.playCallback);
			
			// A tap handler is installed only when LiveApplication.isPhone is set, as
			// DeviceModeClickListener does for row 0.
			if (LiveApplication.isPhone) {
				activity.player.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	
				    	//未初始化时
				    	if (!activity.prepared) {
				    		Toast.makeText(activity.context,"视频还未就绪哟~", Toast.LENGTH_SHORT).show();
				    		return;
				    	}
				    	
				    	//调整按钮状态
				    	if (activity.player.isPlaying()) {
				    		// The image shows the current state, not the action: icon_pause while
				    		// playing and icon_play while paused, matching what the pause handler
				    		// below sets.
				    		activity.pauseImg.setBackgroundResource(R.drawable.icon_pause);
				    	}
				    	else {
				    		activity.pauseImg.setBackgroundResource(R.drawable.icon_play);
				    	}
				    	
				    	//显示隐藏
				    	boolean isShow = (activity.seekbarParent.getVisibility() == View.VISIBLE);
						if (isShow) {
							VodActivity.setSeekbarVisible(activity, false);
							activity.pauseImg.setVisibility(View.GONE);
						}
						else {
							VodActivity.setSeekbarVisible(activity, true);
							activity.pauseImg.setVisibility(View.VISIBLE);
							//处理暂停事件
							activity.pauseImg.setOnClickListener(new View.OnClickListener() {
							    @Override
							    public void onClick(View v) {
							    	
							    	if (activity.player.isPlaying()) {
							    		activity.player.pause();
							    		activity.pauseImg.setBackgroundResource(R.drawable.icon_play);
							    	}
							    	else {
							    		activity.player.start();
							    		activity.pauseImg.setBackgroundResource(R.drawable.icon_pause);
							    	}
							    }
							});
						}
				    }
				});
			}
		}
	}

}
