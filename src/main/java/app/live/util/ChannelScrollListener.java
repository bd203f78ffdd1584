/*
 * Whenever the channel list's scroll state changes, restarts a 10-second delayed message 1 on the
 * activity's handler. Any pending one is removed first, so only one stays queued.
 */
package app.live.util;

import android.widget.AbsListView;

import com.mimenix.live.LiveActivity;

public class ChannelScrollListener implements AbsListView.OnScrollListener {
    public final LiveActivity activity;

    public ChannelScrollListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        activity.handler.removeMessages(1);
        activity.handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
