package app.live.util;

import com.mimenix.live.VodActivity;

/**
 * 回放播放起始位置
 *
 */
public class SeekTask implements Runnable {

	public final VodActivity activity;
	public final int position;
	
	public SeekTask(VodActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void run() {
		// activity.player is read when the task runs, not when it is built.
		activity.player.seekTo(position);
	}
	
}
