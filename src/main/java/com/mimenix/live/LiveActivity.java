/*
 * Full-screen live TV player activity. onCreate builds the group and channel lists from
 * LiveApplication.rootConfig, restores the group and channel saved in preferences, and starts
 * playback. Keys, flings and taps then switch channels, reload the stream or show the lists.
 * Playback runs playStream, which makes a background GET that yields an encrypted "realUrl"
 * header, then playUrl on the UI thread, which picks the local proxy, the TVCore engine or the
 * plain player. Callbacks share currentChannel, curChannelName, curChannelList and myGroupIndex,
 * and the handler's delayed messages 1, 2 and 3 tie these together; onStop saves the position and
 * releases the player, and onRestart plays again.
 */
package com.mimenix.live;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.text.StringUtils;
import app.model.ChannelGroup;
import app.model.ChannelInfo;
import app.net.CryptoUtils;
import app.net.HttpHelper;
import app.net.ResultCallback;
import app.player.PlayCallback;
import app.live.util.AppUtils;
import app.live.util.ChannelItemClickListener;
import app.live.util.ChannelItemLongClickListener;
import app.live.util.ChannelListAdapter;
import app.live.util.ChannelScrollListener;
import app.live.util.ChannelSelectTask;
import app.live.util.CollectRequestCallback;
import app.live.util.EngineEventListener;
import app.live.util.GroupItemClickListener;
import app.live.util.GroupItemSelectedListener;
import app.live.util.GroupListAdapter;
import app.live.util.GroupScrollListener;
import app.live.util.LeftKeyListener;
import app.live.util.ListItemSelectedListener;
import app.live.util.LiveViewController;
import app.live.util.PlayVideoTask;
import app.live.util.RightKeyListener;
import app.live.util.SwitchCommandTask;
import app.adapter.SettingsMenuDialog;

import com.mimenix.LiveApplication;
import com.hailuolive.R;
import com.loopj.android.http.RequestParams;
import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVService;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LiveActivity extends Activity
{
	/**
	 * One engine instance for the process: set in onCreate, stopped in onDestroy and again in
	 * playUrl before a new stream replaces an engine stream.
	 */
	public static TVCore tvCore = null;

	/**
	 * Points at this instance once onCreate runs; listeners and dialogs use it as their context.
	 */
	public LiveActivity activity;
	public LiveViewController viewHolder;
	public ChannelGroup rootConfig;
	/**
	 * Group name to channels, in insertion order; groupNames is filled from this map's iteration,
	 * so an index into groupNames names the same group the map yields at that position.
	 */
	public LinkedHashMap<String, ArrayList<ChannelInfo>> curGrouplist;
	public GroupListAdapter groupAdapter;
	public ArrayList<String> groupNames;
	/**
	 * The list the channel adapter shows; when the collect group is chosen it is the shared
	 * favoriteChannels list itself, not a copy.
	 */
	public ArrayList<ChannelInfo> curChannelList;
	public ChannelInfo currentChannel;
	/**
	 * Can run ahead of currentChannel: switchChannel sets it at once, while currentChannel changes
	 * only when message 3 fires 600 ms later.
	 */
	public String curChannelName;
	public ChannelListAdapter channelAdapter;
	public String curGroup;

	public GestureDetector gestureDetector;

	/**
	 * Set by the first back press and cleared 3 seconds later; a second press while it is set
	 * finishes the activity.
	 */
	public boolean exitPending = false;

	/**
	 * Index into groupNames, or -1 when no group is selected.
	 */
	public int myGroupIndex = -1;
	/**
	 * Last address handed to the player or engine, after any proxy rewrite; playUrl checks it to
	 * stop a running engine stream.
	 */
	public String streamUri = "";

	/*
	 * 1: hide the list, 2 and 6: report and retry the current channel, 3: switch to the channel in obj
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 2 is the 20-second watchdog that playUrl posts for proxy streams and
			// onProgress cancels. Cases 2, 6 and 3 break out and fall through to playStream at the
			// end; case 1 and unknown codes return without replaying.
			switch (msg.what)
			{
			case 1:
				viewHolder.setListVisible(false);
				return;
			case 2:
				playerStatusReport(1);
				viewHolder.showErrorTip(true, 0);
				break;
			case 6:
				playerStatusReport(1);
				viewHolder.showErrorTip(true, 0);
				break;
			case 3: {
				// switchChannel removes any pending message 3 before posting a new one, so among
				// quick repeated switches only the last channel reaches here.
				ChannelInfo channelInfo = (ChannelInfo) msg.obj;
				currentChannel = channelInfo;
				curChannelName = channelInfo.getChannelName();
				// The channel's groupName is the same key switchChannel looks up in
				// curGrouplist. If it is empty, myGroupIndex keeps its value; if it is
				// not in groupNames, myGroupIndex becomes -1.
				String groupname = currentChannel.groupName;
				if (!AppUtils.isListEmpty(groupNames) && !TextUtils.isEmpty(groupname))
				{
					myGroupIndex = groupNames.indexOf(groupname);
				}

				// Moves the list highlight to the channel now playing.
				if (channelAdapter != null)
				{
					channelAdapter.selectedChannelName = curChannelName;
					channelAdapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				return;
			}

			// Re-resolves the address from scratch, so each retry fetches a fresh realUrl.
			playStream(currentChannel.getUrl());
		}
	};

	// seek the buffering times counter.
	public int seek_times_current_total_times = 0;
	public long last_seek_record_time = 0;

	public PlayCallback callback = new PlayCallback()
	{

		// Any progress means the stream is alive: the watchdog is cancelled, the error tip hidden,
		// and the player's length is sent as the status value.
		@Override
		public void onProgress(int length, int bufferSize)
		{
			handler.removeMessages(2);
			viewHolder.player.start();
			playerStatusReport(length);
			viewHolder.showErrorTip(false, 0);
		}

		@Override
		public void onError(int what, int extra)
		{
			playerStatusReport(1);
			if (currentChannel != null)
			{
				viewHolder.showErrorTip(true, 0);

				playStream(currentChannel.getUrl());
			}
		}

		@Override
		public void onSeek(int what, int extra)
		{
			// Example: a stall at t=0 sets the count to 1; a second stall at t=40 s is within
			// 60000 ms and reconnects, resetting to 0. If the second stall came at t=90 s instead,
			// the window restarts at 90 s and the count stays 1.
			switch (what)
			{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				viewHolder.setProgressVisible(true);
				// a second buffering stall within a minute triggers a reconnect
				if (seek_times_current_total_times == 0)
				{
					last_seek_record_time = System.currentTimeMillis();
					seek_times_current_total_times++;
				}
				else
				{
					if (seek_times_current_total_times == 1)
					{
						long current_time = System.currentTimeMillis();
						if (current_time - last_seek_record_time <= 60000) // within one minute
						{
							if (currentChannel != null)
							{
								viewHolder.showErrorTip(true, 0);

								playStream(currentChannel.getUrl());
								seek_times_current_total_times = 0; // reset to
																	// zero
							}
						}
						else
						{
							last_seek_record_time = System.currentTimeMillis();
							seek_times_current_total_times = 1;
						}
					}
				}

				break;
			// The first rendered frame and the end of buffering both hide the spinner.
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				viewHolder.setProgressVisible(false);
				break;
			}
		}

		@Override
		public void onCompletion()
		{
		}

		@Override
		public void onPrepared()
		{

		}

	};

	/**
	 * Posts an add (method 1) or remove (method 0) request carrying the channel URL in Base64;
	 * CollectRequestCallback receives the channel and the flag to handle the reply. Nothing is
	 * sent without appInfo or a channel URL.
	 */
	public static void sendFavorite(LiveActivity activity, ChannelInfo c, boolean isAdd)
	{

		if (com.mimenix.LiveApplication.appInfo == null)
			return;

		if (c == null || TextUtils.isEmpty(c.getUrl()))
			return;

		RequestParams params = new RequestParams();

		params.put("k", com.mimenix.LiveApplication.appInfo.apiKey);
		params.put("uid", com.mimenix.LiveApplication.appInfo.userId);

		String streamUri = c.getUrl();
		if (!TextUtils.isEmpty(streamUri))
		{
			// Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and those
			// characters are sent as part of the value.
			streamUri = Base64.encodeToString(streamUri.getBytes(),
					Base64.DEFAULT);
		}

		params.put("favurl", streamUri);
		params.put("method", isAdd ? 1 : 0);

		HttpHelper.post(com.mimenix.LiveApplication.serverDomain + "/tv/addfav", params, new CollectRequestCallback(activity, c, isAdd));
	}

	/**
	 * Clears the favorite flag of channels in the current list that are no longer favorites.
	 */
	public final void refreshFavoriteState()
	{
		if (!AppUtils.isListEmpty(curChannelList))
		{
			// contains matches through ChannelInfo.equals, so a channel counts as a favorite when
			// it is equal to a list entry, not only when it is the same object.
			for (ChannelInfo myChannelInfo : curChannelList)
			{
				// isFavorite is kept in step with membership in LiveApplication.favoriteChannels.
				// Only the true-to-false direction is corrected here.
				if (myChannelInfo != null && myChannelInfo.isFavorite
						&& !LiveApplication.favoriteChannels.contains(myChannelInfo))
				{

					myChannelInfo.isFavorite = false;
				}
			}
		}
	}

	/**
	 * Makes membership in favoriteChannels follow c.isFavorite: a favorite is added without
	 * duplicates, and any other channel is removed. c must not be null.
	 */
	public static void updateFavorite(LiveActivity activity, ChannelInfo c)
	{
		// Application-wide list; the collect group in onKeyDown shows this same object, so changes
		// appear there on the next refresh.
		ArrayList<ChannelInfo> favorites = com.mimenix.LiveApplication.favoriteChannels;
		if (c.isFavorite)
		{
			if (!favorites.contains(c))
			{
				favorites.add(c);
			}
			return;
		}
		else if (favorites.contains(c))
		{
			favorites.remove(c);
		}
	}

	/**
	 * Makes a new adapter on each call, then marks the index in both the adapter and the list
	 * view; the parameter shadows the field of the same name.
	 */
	public final void refreshGroupAdapter(int myGroupIndex)
	{
		groupAdapter = new GroupListAdapter(activity, groupNames);
		viewHolder.groupList.setAdapter(groupAdapter);

		groupAdapter.selectedPosition = myGroupIndex;
		groupAdapter.notifyDataSetChanged();

		viewHolder.groupList.setSelectPos(myGroupIndex);
	}

	/**
	 * Builds a new adapter that highlights curChannelName; if currentChannel is not in the list,
	 * indexOf gives -1 and that value goes to both selection calls.
	 */
	public final void initChannelList()
	{
		if (curChannelList != null)
		{
			this.channelAdapter = new ChannelListAdapter(activity, curChannelList, curChannelName);
			viewHolder.channelList.setAdapter(channelAdapter);

			int position = curChannelList.indexOf(currentChannel);
			viewHolder.channelList.setSelection(position);
			viewHolder.channelList.setSelectPos(position);
		}
	}

	/**
	 * Steps offset places within the current channel's group and wraps around. With 5 channels,
	 * index 4 plus 1 becomes 0 and index 0 minus 1 becomes 4. If the name is not found, indexOf
	 * gives -1, so +1 lands on 0 and -1 (giving -2) lands on 4. Ignored while the list is shown.
	 * The banner updates at once and playback follows 600 ms later through message 3.
	 */
	public final void switchChannel(int offset)
	{

		if (viewHolder.isChannelListShowing())
		{
			return;
		}

		if (currentChannel == null)
		{
			return;
		}

		ArrayList<ChannelInfo> channels = curGrouplist.get(currentChannel.groupName);
		if (AppUtils.isListEmpty(channels))
		{
			return;
		}

		// Finds the position by equality with a ChannelInfo built from the name alone.
		int i = channels.indexOf(new ChannelInfo(curChannelName));
		i += offset;
		int size = channels.size();
		if (i < 0)
		{
			i = size - 1;
		}
		else if (i >= size)
		{
			i = 0;
		}

		if (channels.size() <= i || i < 0)
		{
			return;
		}

		ChannelInfo channel = channels.get(i);
		curChannelName = channel.getChannelName();

		// Cancelling the pending switch means three presses inside 600 ms play only the third
		// channel.
		handler.removeMessages(3);
		Message message = handler.obtainMessage(3);
		message.obj = channel;
		handler.sendMessageDelayed(message, 600L);

		viewHolder.showChannelInfo(AppUtils.padToThreeDigits(channel.position), curChannelName);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Keeps the display on while the activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.live_layout);
		activity = this;
		viewHolder = new LiveViewController(this);

		// The same preference file as onStop, which writes the channelName and groupName read
		// below.
		SharedPreferences appPreferences = this.getSharedPreferences("beike_config", MODE_PRIVATE);
		if (appPreferences.getBoolean("isFirstIn", true))
		{
			// show guideImage on the first start
			activity.findViewById(R.id.guideImg).setVisibility(View.VISIBLE);
			appPreferences.edit().putBoolean("isFirstIn", false).commit();
		}

		viewHolder.groupList.setOnKeyListener(new RightKeyListener(this));
		viewHolder.groupList.setOnItemClickListener(new GroupItemClickListener(this));
		viewHolder.groupList.setOnItemSelectedListener(new GroupItemSelectedListener(this));

		viewHolder.channelList.setOnItemClickListener(new ChannelItemClickListener(this));
		viewHolder.channelList.setOnItemLongClickListener(new ChannelItemLongClickListener(this));
		viewHolder.channelList.setOnItemSelectedListener(new ListItemSelectedListener(this));

		viewHolder.groupList.setOnScrollListener(new GroupScrollListener(this));
		viewHolder.channelList.setOnScrollListener(new ChannelScrollListener(this));
		viewHolder.channelList.setOnKeyListener(new LeftKeyListener(this));

		// With no rootConfig no lists are built and nothing plays, but the engine is still set up
		// and its service started.
		rootConfig = LiveApplication.rootConfig;
		if (rootConfig != null)
		{
			String title = rootConfig.title;
			if (!TextUtils.isEmpty(title))
			{
				viewHolder.siteMessageText.setText(title);
			}
			viewHolder.deviceIdText.setText(AppUtils.getString(R.string.welcome_mac) + rootConfig.code);
			AppUtils.displayImage(rootConfig.logo, viewHolder.adImage);

			this.curGrouplist = rootConfig.channelMap;

			if (curGrouplist != null)
			{
				groupNames = new ArrayList<String>();
				for (Map.Entry<String, ArrayList<ChannelInfo>> entry : curGrouplist.entrySet())
				{
					groupNames.add(entry.getKey());
				}

				curChannelName = appPreferences.getString("channelName", "");

				String gname = appPreferences.getString("groupName", "");
				// Falls back when the saved group is blank, unknown or empty, and clears the saved
				// channel so the fallback group starts at its first channel. Example: groups [A,
				// B] give min(2, 1) = 1, so B; [A, B, C, D] give C. With no groups, gname is
				// unchanged and myGroupIndex becomes -1.
				if (TextUtils.isEmpty(gname) || !groupNames.contains(gname) || AppUtils.isListEmpty(curGrouplist.get(gname)))
				{
					curChannelName = "";
					// fall back to the third group, or the last one when there are fewer
					if (!AppUtils.isListEmpty(groupNames))
					{
						gname = groupNames.get(Math.min(2, groupNames.size() - 1));
					}
				}

				myGroupIndex = groupNames.indexOf(gname);
				refreshGroupAdapter(myGroupIndex);
				curChannelList = curGrouplist.get(gname);
				// An empty name means the group's first channel.
				if (TextUtils.isEmpty(curChannelName) && !AppUtils.isListEmpty(curChannelList))
				{
					curChannelName = curChannelList.get(0).getChannelName();
				}

				if (!AppUtils.isListEmpty(curChannelList) && !TextUtils.isEmpty(curChannelName))
				{
					// A saved name missing from the group falls back to the group's first channel.
					ChannelInfo cur = new ChannelInfo(curChannelName);
					int index = curChannelList.indexOf(cur);
					if (index >= 0)
					{
						currentChannel = curChannelList.get(index);
					}
					else
					{
						currentChannel = curChannelList.get(0);
					}
				}

				initChannelList();
				// Playback and the banner start only when a channel was resolved above.
				if (currentChannel != null)
				{
					playStream(currentChannel.getUrl());

					viewHolder.showChannelInfo(AppUtils.padToThreeDigits(currentChannel.position), curChannelName);

				}

			}

		}

		/*
		 * Initialize TVCore
		 */
		tvCore = TVCore.getInstance();
		EngineEventListener engineListener = new EngineEventListener(this);
		try
		{
			// Any Throwable from the engine is ignored, so the activity keeps running if engine
			// setup fails.
			tvCore.setListener(TVCore.handle, engineListener);
		}
		catch (Throwable e)
		{
		}
		startService(new Intent(this, TVService.class));

		super.onCreate(savedInstanceState);

		/*
		 * track finger gestures
		 */
		this.gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
		{

			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY)
			{
				// Horizontal tests come first, so a diagonal fling that moves more than 50 px
				// sideways counts as horizontal.
				if (e1.getX() - e2.getX() > 50.0F)
				{
					/* right to left sliding is ignored */
					return true;
				}

				if (e2.getX() - e1.getX() > 50.0F)
				{
					/* left to right */
					viewHolder.showErrorTip(true, 1);

					// A manual reload reports status 2, unlike the status 1 sent for errors.
					playerStatusReport(2);
					if (currentChannel != null)
					{
						playStream(currentChannel.getUrl());
					}
					return true;
				}

				// Upward fling: with the list shown it jumps to the last item; otherwise the
				// channel direction follows the isForwardEnabled setting, the same mapping the up
				// key uses.
				if (e1.getY() - e2.getY() > 50.0F)
				{
					if (viewHolder.isChannelListShowing() && !AppUtils.isListEmpty(curChannelList))
					{

						viewHolder.channelList.setSelection(curChannelList.size() - 1);
						return true;
					}

					if (AppUtils.isForwardEnabled(activity))
					{
						switchChannel(1);
					}
					else
					{
						switchChannel(-1);
					}

					return true;
				}

				if (e2.getY() - e1.getY() > 50.0F)
				{
					if (viewHolder.isChannelListShowing())
					{
						viewHolder.channelList.setSelection(0);
						return true;
					}

					if (AppUtils.isForwardEnabled(activity))
					{
						switchChannel(-1);
					}
					else
					{
						switchChannel(1);
					}
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				// Same action as the menu key: hide the lists, then open the settings dialog.
				viewHolder.setListVisible(false);
				new SettingsMenuDialog(activity).show();

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{

				// A tap dismisses the guide and toggles the list. On showing, it selects the
				// current channel, schedules auto-hide in 10 s and clicks the current group row so
				// the group's click listener reloads its channels.
				if (viewHolder.isGuideShowing())
				{
					activity.findViewById(R.id.guideImg).setVisibility(View.GONE);
				}

				if (viewHolder.isChannelListShowing())
				{
					viewHolder.setListVisible(false);
					return true;
				}

				viewHolder.setListVisible(true);

				if (!AppUtils.isListEmpty(curChannelList))
				{

					if (currentChannel != null)
					{
						int i = curChannelList.indexOf(currentChannel);
						viewHolder.channelList.setSelection(i);
						viewHolder.channelList.setSelectPos(i);
					}
				}
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 10000L);
				if (myGroupIndex >= 0)
				{
					if (groupAdapter != null)
					{
						groupAdapter.selectedPosition = myGroupIndex;
						groupAdapter.notifyDataSetChanged();
					}
					// Posted so it runs after layout; getChildAt counts from the first visible
					// row, so the click is skipped when that row has no view.
					viewHolder.groupList.post(new Runnable()
					{
						@Override
						public void run()
						{

							View localView = viewHolder.groupList
									.getChildAt(myGroupIndex);
							if (localView != null)
							{
								viewHolder.groupList.performItemClick(localView,
										myGroupIndex, myGroupIndex);
							}
						}
					});
				}

				return true;
			}
		});

	}

	@Override
	public void onDestroy()
	{
		// Ends any engine stream before the activity goes away.
		if (tvCore != null)
		{
			try
			{
				tvCore.stop(TVCore.handle);
			}
			catch (Throwable e)
			{
			}
		}

		if (viewHolder.player != null)
		{
			viewHolder.player.release();
			viewHolder.player.setPlayCallBack(null);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Cases that break fall through to super.onKeyDown at the end; cases that return true
		// consume the key.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
		{
			viewHolder.setListVisible(false);
			new SettingsMenuDialog(activity).show();

			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			// Only the D-pad key jumps the list to its top; CHANNEL_DOWN goes to switchChannel,
			// which does nothing while the list is shown.
			if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && viewHolder.isChannelListShowing())
			{
				viewHolder.channelList.setSelection(0);
				return true;
			}

			if (AppUtils.isForwardEnabled(activity))
			{
				switchChannel(-1);
			}
			else
			{
				switchChannel(1);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_CHANNEL_UP:
			if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && viewHolder.isChannelListShowing()
					&& !AppUtils.isListEmpty(curChannelList))
			{
				viewHolder.channelList.setSelection(curChannelList.size() - 1);
				return true;
			}

			if (AppUtils.isForwardEnabled(activity))
			{
				switchChannel(1);
			}
			else
			{
				switchChannel(-1);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		{

			// The right key is ignored while the list is open; otherwise it reloads the current
			// channel and reports status 2.
			if (viewHolder.isChannelListShowing())
			{
				return true;
			}

			viewHolder.showErrorTip(true, 1);
			playerStatusReport(2);
			if (currentChannel != null)
			{
				playStream(currentChannel.getUrl());
			}
			break;
		}
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The guide is hidden first; the block below then runs. An already open list leaves
			// the key to super; otherwise the list opens with a 10-second auto-hide and the
			// selected group's channels load.
			if (viewHolder.isGuideShowing())
			{
				activity.findViewById(R.id.guideImg).setVisibility(View.GONE);
			}
		{
			if (viewHolder.isChannelListShowing())
			{
				break;
			}
			else
			{
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 10000L);

				viewHolder.setListVisible(true);
				if (myGroupIndex >= 0)
				{

					refreshGroupAdapter(myGroupIndex);
					// Must pass before groupNames.get is called with myGroupIndex.
					if (!AppUtils.isListEmptyOrTooShort(groupNames, this.myGroupIndex))
					{
						String curKey = groupNames.get(this.myGroupIndex);
						curGroup = curKey;
						// The collect group shows LiveApplication.favoriteChannels instead of a
						// server group. Favorite flags are refreshed before the adapter is
						// rebuilt.
						if (curKey.equals(AppUtils.getString(R.string.collect_group)))
						{
							this.curChannelList = com.mimenix.LiveApplication.favoriteChannels;
						}
						else if (this.curGrouplist != null)
						{
							this.curChannelList = this.curGrouplist.get(curKey);
						}

						if (AppUtils.isListEmpty(curChannelList))
						{
							viewHolder.showNoData(true);
						}
						else
						{
							refreshFavoriteState();
							initChannelList();
							viewHolder.showNoData(false);
						}
					}

				}
				else
				{
					// With no group selected, only repositions the current list after layout via
					// ChannelSelectTask.
					if (!AppUtils.isListEmpty(curChannelList))
					{

						if (currentChannel != null)
						{
							int i = curChannelList.indexOf(currentChannel);
							viewHolder.channelList.post(new ChannelSelectTask(this, i));
						}
					}

				}

				// Gives the channel list focus so D-pad keys move inside it.
				viewHolder.channelList.requestFocus();
			}
			break;
		}
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
		{
			// Back closes the guide, then the list, and only then needs two presses within 3 s to
			// exit.
			if (viewHolder.isGuideShowing())
			{
				activity.findViewById(R.id.guideImg).setVisibility(View.GONE);
				return true;
			}

			if (viewHolder.isChannelListShowing())
			{

				viewHolder.setListVisible(false);
				return true;
			}

			if (exitPending)
			{
				finish();
				return true;
			}

			exitPending = true;
			Toast.makeText(this.activity, R.string.exit_app, Toast.LENGTH_SHORT).show();

			// Created on the UI thread, so the reset runs there too.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					exitPending = false;
				}
			}, 3000L);

			return true;
		}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// onStop released the player: play the current channel again on return
		if (currentChannel != null)
		{
			playStream(currentChannel.getUrl());
		}
	}

	@Override
	public void onStop()
	{

		// Pending hide, watchdog retry and deferred switch are dropped so none runs while stopped.
		handler.removeMessages(1);

		handler.removeMessages(3);
		handler.removeMessages(2);

		SharedPreferences localSharedPreferences = this.getSharedPreferences("beike_config", MODE_PRIVATE);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		// The channel name is always written, even when empty; the group is written only for a
		// valid index, so otherwise the earlier saved group remains.
		localEditor.putString("channelName", curChannelName);

		if (myGroupIndex >= 0)
		{
			if (!AppUtils.isListEmptyOrTooShort(groupNames, myGroupIndex))
			{

				localEditor.putString("groupName", groupNames.get(myGroupIndex));
			}

		}

		localEditor.commit();

		// The player is released here; onRestart starts playback again.
		if (viewHolder.player != null)
		{
			viewHolder.player.release();
			viewHolder.player.setPlayCallBack(null);
		}

		super.onStop();
	}

	/**
	 * Inform the server the play status
	 * 
	 * @param status
	 *            play status
	 */
	public final void playerStatusReport(int status)
	{
		// Status 1 is sent on errors and watchdog timeouts, and 2 on a manual reload (right key or
		// left-to-right fling). onProgress passes the player's own value. Nothing is sent without
		// appInfo or a realUrl.
		if (com.mimenix.LiveApplication.appInfo == null)
			return;

		if (currentChannel == null || TextUtils.isEmpty(currentChannel.realUrl))
		{
			return;
		}

		RequestParams localRequestParams = new RequestParams();

		// Encoded with the same DEFAULT flags as sendFavorite.
		String param = currentChannel.realUrl;
		if (!TextUtils.isEmpty(param))
		{
			param = Base64.encodeToString(param.getBytes(),
					Base64.DEFAULT);
		}
		localRequestParams.put("urlPath", param);
		localRequestParams.put("m", status);
		localRequestParams.put("uid", com.mimenix.LiveApplication.appInfo.userId);
		// Fire-and-forget: both callbacks ignore the reply.
		HttpHelper.post(StringUtils.appendBoth(new StringBuilder(), com.mimenix.LiveApplication.serverDomain,
				"/tv/addfav/setstatus"), localRequestParams,
				new ResultCallback()
		{

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody)
					{

					}

					@Override
					public void onFailure(Throwable error, String content)
					{

					}
				});
	}

	/**
	 * An empty address only shows the tip. Otherwise the player is released at once, so the old
	 * stream stops while the new address resolves. A worker thread sends a GET with an encrypted
	 * authorization header built from the secret and the current seconds; a 200 or 302 reply must
	 * carry a "realUrl" header, which is decrypted and passed to playUrl on the UI thread.
	 */
	public final void playStream(final String address)
	{
		if (TextUtils.isEmpty(address))
		{
			showMessage(R.string.uri_is_null);
			return;
		}

		String timestamp = AppUtils.currentTimeSeconds();
		String string = LiveApplication.appInfo.userId + timestamp;
		String string2 = AppUtils.md5Hex(string);

		viewHolder.player.setPlayCallBack(null);
		viewHolder.player.release();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection localHttpURLConnection = null;
				try
				{
					URL localURL = new URL(address);

					localHttpURLConnection = (HttpURLConnection) localURL
							.openConnection();
					localHttpURLConnection.setRequestMethod("GET");

					localHttpURLConnection.setRequestProperty("authorization", CryptoUtils.encrypt(
							com.mimenix.LiveApplication.appInfo.secret + AppUtils.currentTimeSeconds()));
					// Redirects are not followed, so a 302 reply is read here and its realUrl
					// header is used instead of the Location target.
					localHttpURLConnection.setInstanceFollowRedirects(false);
					localHttpURLConnection.connect();
					if ((HttpURLConnection.HTTP_OK == localHttpURLConnection.getResponseCode())
							|| (HttpURLConnection.HTTP_MOVED_TEMP == localHttpURLConnection.getResponseCode()))
					{
						String urlCodec = localHttpURLConnection.getHeaderField("realUrl");

						final String decodeStr = CryptoUtils.decrypt(urlCodec);

						if (!TextUtils.isEmpty(urlCodec))
						{
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{

									// realUrl is overwritten with the resolved URL.
									// playerStatusReport sends that field, so later reports carry
									// the last resolved address.
									if (currentChannel != null)
										currentChannel.realUrl = decodeStr;

									playUrl(decodeStr);
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									showMessage(R.string.uri_is_null);
								}
							});
						}

					}
					else
					{
						// Any other status code gets the same tip.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showMessage(R.string.uri_is_null);
							}
						});
					}
				}
				catch (Exception localException)
				{
					// An unreachable server or a broken reply shows the same tip as a refusal.
					localException.printStackTrace();
					showMessage(R.string.uri_is_null);
				}
				finally
				{
					// Runs on every path, success or failure.
					if (localHttpURLConnection != null)
					{
						localHttpURLConnection.disconnect();
					}
				}

			}
		}).start();

	}

	/**
	 * Try to play a video.
	 * 
	 * @param url
	 *            the url the video
	 */
	private void playUrl(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			showMessage(R.string.uri_is_null);
		}
		else
		{
			handler.removeMessages(2);

			// these urls are served by a local proxy; its port depends on the scheme prefix
			if (url.startsWith("p") || url.startsWith("P"))
			{
				String port = "9906";
				if (url.startsWith("P2p"))
				{
					port = "9001";
				}
				else if (url.startsWith("p3p"))
				{
					port = "9907";
				}
				else if (url.startsWith("p4p"))
				{
					port = "9908";
				}
				else if (url.startsWith("p5p"))
				{
					port = "9909";
				}
				else if (url.startsWith("p6p"))
				{
					port = "9910";
				}
				else if (url.startsWith("p7p"))
				{
					port = "9911";
				}
				else if (url.startsWith("p8p"))
				{
					port = "9912";
				}
				else if (url.startsWith("p9p"))
				{
					port = "9913";
				}
				else if (url.startsWith("p10p"))
				{
					port = "9914";
				}
				else if (url.startsWith("p11p"))
				{
					port = "9915";
				}

				Uri uri = Uri.parse(url);
				StringBuilder commandUrl = new StringBuilder()
						.append("http://127.0.0.1:")
						.append(port);
				String vodUrl = commandUrl.toString() + "/" + uri.getLastPathSegment();
				commandUrl.append("/cmd.xml?cmd=switch_chan&server=")
						.append(uri.getHost())
						.append(":").append(uri.getPort())
						.append("&id=");

				String lastSegment = uri.getLastPathSegment();

				// The id is the segment before its first dot; a segment with no dot is used whole,
				// and ".ts" is added to the play address.
				int dotIndex = lastSegment.indexOf(".");
				if (dotIndex != -1)
				{
					commandUrl.append(lastSegment.substring(0, dotIndex));
				}
				else
				{
					commandUrl.append(lastSegment);
					vodUrl += ".ts";
				}
				if (uri.getQuery() != null)
				{
					commandUrl.append(StringUtils.newBuilder("&").append(uri.getQuery()).toString());
				}
				// The switch command goes out on its own thread; the 20-second watchdog then
				// reports status 1 and replays unless onProgress cancels it first.
				new Thread(new SwitchCommandTask(commandUrl.toString())).start();

				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 20000L);

				// From here the local proxy address is what gets stored and played.
				url = vodUrl;
			}

			// the engine's stream, if one plays, ends before the next stream starts
			if (this.streamUri.startsWith("tvbus://"))
			{
				if (tvCore != null)
				{
					try
					{
						tvCore.stop(TVCore.handle);
					}
					catch (Throwable e)
					{
					}
				}
			}
			this.streamUri = url;
			// Engine streams bypass the player, which is released; any Throwable from start is
			// ignored, and the stall counter is not reset on this path.
			if (url.startsWith("tvbus://"))
			{
				this.viewHolder.player.release();

				try
				{
					tvCore.start(TVCore.handle, url);
				}
				catch (Throwable e)
				{
				}
			}
			else
			{

				/*
				 * Reset the buffering counter for the new stream.
				 */
				seek_times_current_total_times = 0;
				last_seek_record_time = 0;

				// Posted through runOnUiThread; playStream already calls playUrl on the UI thread.
				runOnUiThread(new PlayVideoTask(this, url));
			}
		}
	}

	/**
	 * Show message.
	 *
	 * @param resId
	 *            message string resource id
	 */
	public final void showMessage(final int resId)
	{
		// Routed through runOnUiThread so the worker thread in playStream can call it, as its
		// catch block does.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				viewHolder.showPlayerTip(resId);

			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// All touches go to the gesture detector, and its return value tells whether the event was
		// consumed.
		return this.gestureDetector.onTouchEvent(event);
	}
}
