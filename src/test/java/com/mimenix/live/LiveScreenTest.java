/*
 * Drives the live screen after a real sign-in against the local backend. Each test opens
 * LiveActivity through Host, then feeds it keys, touches and list clicks and checks what is shown
 * and played. The main looper is advanced by hand to cross the screen's timers. Every test gets a
 * fresh backend, controller and view holder in setUp, and teardown destroys the host services.
 * Playback is checked by polling the IJK player. Backend effects such as favourites, province and
 * error reports are read from the backend's user record and report list.
 */
package com.mimenix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ProvinceAdapter;
import app.adapter.SettingsMenuDialog;
import app.live.util.LiveViewController;
import app.model.ChannelInfo;
import backend.Backend;

import com.hailuolive.R;
import com.mimenix.LiveApplication;
import com.mimenix.player.IJKPlayView;
import com.mimenix.player.MediaPlayView;
import com.mimenix.ui.MyListView;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** J5-J13: the live screen and its settings dialog, used through keys, taps and list clicks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveScreenTest {
    /**
     * The controller is kept so tests can drive lifecycle steps such as pause, stop and restart.
     */
    private ActivityController<LiveActivity> controller;
    private LiveActivity live;
    private LiveViewController views;
    private Backend backend;

    @Before
    public void openLiveScreen() throws Exception {
        // Each test starts from a newly started backend and a newly signed-in live screen.
        backend = Backend.start();
        controller = Host.openLive(Host.signIn());
        live = controller.get();
        views = live.viewHolder;
    }

    @After
    public void tearDown() {
        Host.destroyServices();
    }

    private void advance(long millis) {
        // Time only moves when this runs, so delays such as the 10-second list timeout or the
        // 3-second corner overlay fire inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int code) {
        // Calls onKeyDown directly, so view focus does not decide who handles the key.
        live.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private ListView channelRows() {
        // The list has no real window, so it is measured and laid out by hand, in a 400x2000 box,
        // before rows are fetched from it.
        views.channelList.measure(0, 0);
        views.channelList.layout(0, 0, 400, 2000);
        return views.channelList;
    }

    private void clickGroup(int position) {
        // A null row view is passed, so only the position and id reach the click listener.
        views.groupList.performItemClick(null, position, position);
    }

    private void clickChannel(int position) {
        views.channelList.performItemClick(null, position, position);
    }

    private String playing() {
        IJKPlayView player = (IJKPlayView) views.player;
        // Polls for up to 10 s, and returns null in place of failing when playback never starts.
        Host.pump(player::isPlaying, 10000);
        return player.isPlaying() ? player.videoUri.toString() : null;
    }

    private Backend.User user() {
        // Looks up the signed-in user's backend record by the userId that sign-in stored.
        return backend.findUser(LiveApplication.appInfo.userId, null);
    }

    @Test
    public void listOverlayOpensShowsGroupsAndHides() {
        // Center opens the list on the current channel's group, which shows 5 groups and 4
        // channels.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(views.isChannelListShowing());
        assertEquals(5, views.groupList.getAdapter().getCount());
        assertEquals(4, views.channelList.getAdapter().getCount());

        // A short idle lets the overlay settle before focus is moved between the two lists.
        advance(100);
        assertTrue(views.groupList.requestFocus());
        views.groupList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(views.channelList.hasFocus());
        views.channelList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(views.groupList.hasFocus());

        // Group 0 is favourites, backed directly by the global favourites list with its 2
        // channels.
        clickGroup(0);
        assertSame(LiveApplication.favoriteChannels, live.curChannelList);
        assertEquals(2, views.channelList.getAdapter().getCount());
        // Group 4 is empty, so the empty view replaces the channel list.
        clickGroup(4);
        assertEquals(View.VISIBLE, views.noDataView.getVisibility());
        assertEquals(View.GONE, views.channelList.getVisibility());

        // Idling just past 10 s hides the overlay.
        advance(10100);
        assertFalse(views.isChannelListShowing());

        long t = SystemClock.uptimeMillis();
        // A tap, meaning down and up at the same point within 50 ms, opens the overlay again, and
        // Back closes it.
        live.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        live.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        assertTrue(views.isChannelListShowing());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(views.isChannelListShowing());
    }

    @Test
    public void aListLosingFocusWithoutASelectedRowKeepsItsScroll() {
        // A standalone MyListView of 40 rows in a 400x300 box is scrolled to row 30. Losing focus
        // with no selected row must leave row 30 first.
        MyListView list = new MyListView(live);
        list.setAdapter(new ArrayAdapter<>(live, android.R.layout.simple_list_item_1, Collections.nCopies(40, "row")));
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 300);
        };
        layout.run();
        list.setSelectionFromTop(30, 0);
        layout.run();
        assertEquals(30, list.getFirstVisiblePosition());
        list.onFocusChanged(false, View.FOCUS_LEFT, null);
        layout.run();
        assertEquals(30, list.getFirstVisiblePosition());
    }

    @Test
    public void channelFromListPlaysWithOverlayAndVodItemOpensVodScreen() {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        clickGroup(1);
        // CCTV-1 shows its three-digit number and name in the corner overlay, which hides again
        // after 3 s.
        clickChannel(0);
        assertEquals("001", views.channelNoText.getText().toString());
        assertEquals("CCTV-1", views.channelNameText.getText().toString());
        assertEquals(View.VISIBLE, views.cornerLayout.getVisibility());
        assertEquals("http://link.tvlive.example/media/cctv1.ts", playing());
        advance(3100);
        assertEquals(View.GONE, views.cornerLayout.getVisibility());

        // Group 3 is 点播. A VOD item opens VodActivity with its address as the uri extra, in place
        // of playing on this screen.
        clickGroup(3);
        clickChannel(1);
        Intent vod = Host.nextStarted(live, VodActivity.class);
        assertNotNull(vod);
        assertEquals("http://link.tvlive.example/vod/motherland", vod.getStringExtra("uri"));
    }

    @Test
    public void channelKeysWrapDebounceAndFollowTheDirectionSetting() {
        // The screen starts on 湖南卫视, the first row of its group.
        assertEquals("湖南卫视", live.currentChannel.getChannelName());
        // With the default direction, Down steps back and wraps, from the first row 湖南卫视 to the
        // last row 江苏卫视.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("江苏卫视", live.curChannelName);
        // Up twice goes forward: back to 湖南卫视, then on to 浙江卫视, number 012. At first only the
        // shown name and number change.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("浙江卫视", live.curChannelName);
        assertEquals("012", views.channelNoText.getText().toString());
        // Switching is debounced: the current channel is still 湖南卫视 at 500 ms and changes between
        // 500 and 600 ms.
        assertEquals("湖南卫视", live.currentChannel.getChannelName());
        advance(500);
        assertEquals("湖南卫视", live.currentChannel.getChannelName());
        advance(100);
        assertEquals("浙江卫视", live.currentChannel.getChannelName());

        // With isForward false the keys swap, so Up now steps back from 浙江卫视 to 湖南卫视.
        live.getSharedPreferences("beike_config", 0).edit().putBoolean("isForward", false).commit();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("湖南卫视", live.curChannelName);

        long t = SystemClock.uptimeMillis();
        // A downward swipe of 300 px over 40 ms also changes channel, here from 湖南卫视 to 浙江卫视.
        live.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        live.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 200, 0));
        live.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 400, 0));
        assertEquals("浙江卫视", live.curChannelName);
    }

    @Test
    public void longPressTogglesFavouriteOnlyWhenTheBackendAccepts() {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        clickGroup(1);
        ChannelInfo cctv1 = live.curChannelList.get(0);
        // A long press on CCTV-1 asks the backend first. The flag, the global favourites, the
        // toast and the row's icon change only after the backend accepts.
        views.channelList.getOnItemLongClickListener().onItemLongClick(views.channelList, null, 0, 0);
        assertTrue(Host.pump(() -> cctv1.isFavorite, 5000));
        assertTrue(LiveApplication.favoriteChannels.contains(cctv1));
        assertTrue(user().favorites.contains("CCTV-1"));
        assertEquals("已收藏CCTV-1", ShadowToast.getTextOfLatestToast());
        View row = live.channelAdapter.getView(0, null, channelRows());
        assertEquals(R.drawable.channel_collected,
                shadowOf(((ImageView) row.findViewById(R.id.channel_collect_status)).getDrawable()).getCreatedFromResId());

        // A second long press removes the favourite again.
        views.channelList.getOnItemLongClickListener().onItemLongClick(views.channelList, null, 0, 0);
        assertTrue(Host.pump(() -> !cctv1.isFavorite, 5000));
        assertFalse(LiveApplication.favoriteChannels.contains(cctv1));

        ChannelInfo cctv2 = live.curChannelList.get(1);
        // An address the backend does not know is refused with 频道不存在, and the channel stays
        // unfavourited.
        cctv2.url = "http://link.tvlive.example/live/unknown";
        ShadowToast.reset();
        views.channelList.getOnItemLongClickListener().onItemLongClick(views.channelList, null, 1, 1);
        assertTrue(Host.pump(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("频道不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(cctv2.isFavorite);
        assertFalse(LiveApplication.favoriteChannels.contains(cctv2));
    }

    @Test
    public void reloadErrorsWatchdogAndStallsReportAndRetry() {
        // Reports are matched as userId|type|address, using the resolved address of the current
        // channel.
        String address = live.currentChannel.realUrl;
        // Right reloads the source: it shows the change_source tip, sends a type 2 report and
        // plays the same stream again.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        TextView error = live.findViewById(R.id.error_player_tip);
        assertEquals(live.getString(R.string.change_source), error.getText().toString());
        assertTrue(Host.pump(() -> backend.reports.contains(LiveApplication.appInfo.userId + "|2|" + address), 5000));
        assertEquals("http://link.tvlive.example/media/hunan.ts", playing());

        // A player error shows error_try, sends a type 1 report and replays the stream.
        live.callback.onError(1, 0);
        assertEquals(live.getString(R.string.error_try), error.getText().toString());
        assertTrue(Host.pump(() -> backend.reports.contains(LiveApplication.appInfo.userId + "|1|" + address), 5000));
        assertEquals("http://link.tvlive.example/media/hunan.ts", playing());

        // The first buffering start shows the spinner and counts 1. The second resets the count to
        // 0, shows the error tip and replays.
        live.callback.onSeek(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, views.progressBar.getVisibility());
        assertEquals(1, live.seek_times_current_total_times);
        live.callback.onSeek(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(0, live.seek_times_current_total_times);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("http://link.tvlive.example/media/hunan.ts", playing());

        backend.reports.clear();
        // Message 2 after 20 s leads to another type 1 report for the same address once the looper
        // reaches it.
        live.handler.sendEmptyMessageDelayed(2, 20000L);
        advance(20000);
        assertTrue(Host.pump(() -> backend.reports.contains(LiveApplication.appInfo.userId + "|1|" + address), 5000));
    }

    @Test
    public void p2pAddressesGoThroughTheLocalProxyAndTvbusThroughTheEngine() {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        clickGroup(1);
        clickChannel(2);
        assertEquals("http://127.0.0.1:9907/cctv5.ts", playing());
        clickChannel(3);
        assertEquals("http://127.0.0.1:9001/cctv6.ts", playing());
        clickGroup(2);
        clickChannel(2);
        assertEquals("http://127.0.0.1:9906/dongfang.ts", playing());
        clickChannel(3);
        assertEquals("http://127.0.0.1:9912/jiangsu.ts", playing());
        clickChannel(1);
        assertEquals("http://link.tvlive.example:80/media/zhejiang.ts", playing());
        assertEquals("tvbus://link.tvlive.example:80/media/zhejiang.ts", live.streamUri);
    }

    @Test
    public void settingsDialogSavesDirectionProvinceAndSwitchesModes() {
        // Menu opens the settings dialog, where row 1 of panel 0 stores isForward as false.
        key(KeyEvent.KEYCODE_MENU);
        SettingsMenuDialog dialog = (SettingsMenuDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.showMenuPanel(0);
        dialog.playbackMenu.performItemClick(null, 1, 1);
        SharedPreferences prefs = live.getSharedPreferences("beike_config", 0);
        assertFalse(prefs.getBoolean("isForward", true));

        // Panel 1 preselects row 1, matching provinceCode 31. Choosing row 0 moves the user to 北京,
        // code 11, on the backend.
        dialog.showMenuPanel(1);
        assertEquals(View.VISIBLE, dialog.provinceMenu.getVisibility());
        assertEquals(1, ((ProvinceAdapter) dialog.provinceMenu.getAdapter()).selectedIndex);
        dialog.provinceMenu.performItemClick(null, 0, 0);
        assertTrue(Host.pump(() -> "已切换到北京".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(11, user().province);

        // Panel 2 shows the description from the sign-in reply.
        dialog.showMenuPanel(2);
        assertEquals(LiveApplication.rootConfig.description, dialog.infoText.getText().toString());

        // Decode row 0 stores isHard and swaps in MediaPlayView, which only starts playing once
        // its surface has been created.
        dialog.decodeMenu.performItemClick(null, 0, 0);
        MediaPlayView system = (MediaPlayView) views.player;
        assertTrue(prefs.getBoolean("isHard", false));
        Host.createSurface(system);
        assertTrue(Host.pump(() -> system.mediaPlayer != null && system.mediaPlayer.isPlaying(), 10000));
        assertEquals("http://link.tvlive.example/media/hunan.ts", system.videoUri.toString());
        // Device row 1 sets isPhone to false.
        dialog.deviceMenu.performItemClick(null, 1, 1);
        assertFalse(LiveApplication.isPhone);

        // The dialog closes itself after 10 s idle, and when reopened it preselects 北京.
        advance(10100);
        assertFalse(dialog.isShowing());

        key(KeyEvent.KEYCODE_MENU);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(0, ((ProvinceAdapter) ((SettingsMenuDialog) again).provinceMenu.getAdapter()).selectedIndex);
    }

    @Test
    public void returningAfterLeavingPlaysTheChannelAgain() {
        // Stopping halts playback, and restarting then resuming plays 湖南卫视 again.
        controller.pause().stop();
        assertFalse(((IJKPlayView) views.player).isPlaying());
        controller.restart().resume();
        assertEquals("http://link.tvlive.example/media/hunan.ts", playing());
    }

    @Test
    public void doubleBackExitsAndStopSavesTheChannel() {
        // CCTV-2 is played first so that stopping has something to save.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        clickGroup(1);
        clickChannel(1);
        // The first Back closes the overlay, and the next only shows the exit_app toast. After 3 s
        // that window has lapsed, so two more presses are needed before the activity finishes.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(live.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(live.isFinishing());
        advance(3100);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(live.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(live.isFinishing());

        // Stopping saves the current group and channel to beike_config.
        controller.pause().stop();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("beike_config", 0);
        assertEquals("CCTV-2", prefs.getString("channelName", ""));
        assertEquals("央视", prefs.getString("groupName", ""));
    }
}
