/*
 * Holds the live screen's views, each found once by id in the constructor, and offers show and
 * hide helpers for the overlay, tips, progress bar, no-data view and list panel. It also picks one
 * of two PlayerControl views to play video, based on the isHard flag in the beike_config
 * preferences, and exposes that view as player.
 */
package app.live.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimenix.live.LiveActivity;
import com.mimenix.ui.MyListView;
import com.hailuolive.R;

import app.player.PlayerControl;

public class LiveViewController {
	public LinearLayout cornerLayout;
	public TextView channelNoText;
	public TextView channelNameText;
	public TextView playerTipText;
	public TextView siteMessageText;
	public TextView deviceIdText;
	// view
	public View progressBar;
	public View channelListContainer;
	public View noDataView;// 搜索不到数据
	public MyListView groupList;
	public MyListView channelList;
	public ImageView adImage;

	// play-ui
	public PlayerControl player;
	public LiveActivity activity;

	/**
	 * Runs on the thread that builds the controller; message 0 hides the corner overlay.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				cornerLayout.setVisibility(View.GONE);
			}
		}
	};

	public LiveViewController(LiveActivity activity) {
		this.activity = activity;
		cornerLayout = activity.findViewById(R.id.right_corner_layout);
		channelNoText = activity.findViewById(R.id.right_channelNo);
		channelNameText = activity.findViewById(R.id.right_channelName);
		progressBar = activity.findViewById(R.id.liveProgressBar);

		// True selects the view with id system_videoView, false the one with id ijk_videoView.
		boolean isHard = activity.getSharedPreferences("beike_config", Activity.MODE_PRIVATE).getBoolean("isHard", false);
		if (isHard)
			useHardwarePlayer();
		else
			useSystemPlayer();

		channelListContainer = activity.findViewById(R.id.tvList);
		channelList = activity.findViewById(R.id.channelList);
		noDataView = activity.findViewById(R.id.no_data);

		groupList = activity.findViewById(R.id.groupList);
		playerTipText = activity.findViewById(R.id.player_tip);
		siteMessageText = activity.findViewById(R.id.siteMsg_id);
		deviceIdText = activity.findViewById(R.id.device_id);
		adImage = activity.findViewById(R.id.imgAd_id);

	}

	public void showPlayerTip(int resId) {
		// Zero or a negative id hides the tip. A real id first hides the progress bar and error
		// tip, so only this message shows.
		if (resId <= 0) {
			playerTipText.setVisibility(View.GONE);

		} else {
			setProgressVisible(false);
			showErrorTip(false, 0);
			playerTipText.setVisibility(View.VISIBLE);
			playerTipText.setText(resId);
		}
	}

	public void showChannelInfo(String channelNo, String channelName) {
		if (cornerLayout != null) {
			cornerLayout.setVisibility(View.VISIBLE);
		}
		// An empty number leaves the previous number on screen, while an empty name hides the name
		// view.
		if (channelNoText != null && !TextUtils.isEmpty(channelNo)) {
			channelNoText.setText(channelNo);
		}
		if (!TextUtils.isEmpty(channelName)) {
			channelNameText.setVisibility(View.VISIBLE);
			channelNameText.setText(channelName);
		} else {
			channelNameText.setVisibility(View.GONE);
		}
		// Dropping the pending hide first keeps the overlay up until 3000 ms after the last call.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	public void showNoData(boolean isShow) {
		noDataView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		// The no-data view and the channel list always take opposite states.
		channelList.setVisibility(isShow ? View.GONE : View.VISIBLE);
	}

	public void showErrorTip(boolean isShow, int type) {
		((TextView) activity.findViewById(R.id.error_player_tip)).setText(type == 1 ? R.string.change_source : R.string.error_try);
		activity.findViewById(R.id.error_player_tip).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public boolean isGuideShowing() {
		View guideView = activity.findViewById(R.id.guideImg);
		return guideView.getVisibility() == View.VISIBLE;

	}

	public void setProgressVisible(boolean isShow) {
		progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public boolean isChannelListShowing() {
		return channelListContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the view with id system_videoView, hides ijk_videoView and makes the shown view the
	 * player.
	 */
	public void useHardwarePlayer() {
		PlayerControl ijkView = activity.findViewById(R.id.ijk_videoView);
		ijkView.setVisibility(View.GONE);
		PlayerControl systemView = activity.findViewById(R.id.system_videoView);
		systemView.setVisibility(View.VISIBLE);
		player = systemView;
	}

	public void setListVisible(boolean isShow) {
		channelListContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
		// The ad container follows the list panel's visibility.
		activity.findViewById(R.id.adParent_id).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows ijk_videoView, hides system_videoView and makes ijk_videoView the player.
	 */
	public void useSystemPlayer() {
		PlayerControl systemView = activity.findViewById(R.id.system_videoView);
		systemView.setVisibility(View.GONE);
		PlayerControl ijkView = activity.findViewById(R.id.ijk_videoView);
		ijkView.setVisibility(View.VISIBLE);
		player = ijkView;
	}
}
