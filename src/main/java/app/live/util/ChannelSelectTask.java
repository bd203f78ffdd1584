/*
 * Runnable that moves the channel list to a given position, setting both the list's selection and
 * MyListView's selected position to the same index.
 */
package app.live.util;

import com.mimenix.live.LiveActivity;

public class ChannelSelectTask implements Runnable {
    public final LiveActivity activity;
    public final int position;

    public ChannelSelectTask(LiveActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.viewHolder.channelList.setSelection(this.position);
        activity.viewHolder.channelList.setSelectPos(this.position);
    }
}
