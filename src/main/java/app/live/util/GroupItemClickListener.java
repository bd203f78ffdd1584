/*
 * Handles a tap on a group row. It restarts the activity's delayed message 1 and makes the tapped
 * group current. It takes that group's channel list from the shared favourites or from
 * curGrouplist, then rebuilds the channel column or shows the no-data view.
 */
package app.live.util;

import android.view.View;
import android.widget.AdapterView;

import com.mimenix.LiveApplication;
import com.mimenix.live.LiveActivity;
import com.hailuolive.R;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {
    public final LiveActivity activity;

    public GroupItemClickListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Removing before posting keeps a single pending message 1, so each tap pushes the
        // deadline back to 10 seconds from now.
        this.activity.handler.removeMessages(1);
        this.activity.handler.sendEmptyMessageDelayed(1, 10000L);

        if (!AppUtils.isListEmptyOrTooShort(this.activity.groupNames, position)) {
            this.activity.curGroup = this.activity.groupNames.get(position);

            // The favourites group is recognised by its display string and uses
            // LiveApplication.favoriteChannels. If curGrouplist is null, curChannelList keeps the
            // previous group's list.
            if (this.activity.curGroup.equals(AppUtils.getString(R.string.collect_group))) {
                this.activity.curChannelList = LiveApplication.favoriteChannels;
            } else if (this.activity.curGrouplist != null) {
                this.activity.curChannelList = this.activity.curGrouplist.get(this.activity.curGroup);
            }

            // refreshFavoriteState and initChannelList run only for a non-empty list; otherwise
            // the list is swapped for the no-data view.
            if (!AppUtils.isListEmpty(this.activity.curChannelList)) {
                this.activity.refreshFavoriteState();
                this.activity.initChannelList();
                this.activity.viewHolder.showNoData(false);
            } else
                this.activity.viewHolder.showNoData(true);

        }
    }
}
