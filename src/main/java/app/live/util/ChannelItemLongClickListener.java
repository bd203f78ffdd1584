/*
 * Turns a long press on a channel row into a favourite change request through
 * LiveActivity.sendFavorite. It asks to add a channel that is not a favourite and to remove one
 * that is.
 */
package app.live.util;

import android.view.View;
import android.widget.AdapterView;

import com.mimenix.live.LiveActivity;

import app.model.ChannelInfo;

public class ChannelItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final LiveActivity activity;

    public ChannelItemLongClickListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!AppUtils.isListEmptyOrTooShort(this.activity.curChannelList, position)) {
            ChannelInfo channel = this.activity.curChannelList.get(position);
            if (channel != null) {
                // The request asks for the opposite of the current favourite flag; the flag itself
                // is not changed here.
                if (channel.isFavorite) {
                    LiveActivity.sendFavorite(this.activity, channel, false);
                } else {
                    LiveActivity.sendFavorite(this.activity, channel, true);
                }
            }
        }
        // The press is reported as consumed even when the position or entry was skipped.
        return true;
    }
}
