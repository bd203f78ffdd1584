/*
 * Performs the same group switch as a tap whenever the group column's selection moves. The
 * selected group becomes curGroup and its channel list is picked. The channel column is then
 * rebuilt or replaced by the no-data view.
 */
package app.live.util;

import android.view.View;
import android.widget.AdapterView;

import com.mimenix.LiveApplication;
import com.mimenix.live.LiveActivity;
import com.hailuolive.R;

public class GroupItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final LiveActivity activity;

    public GroupItemSelectedListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each selection change removes any pending message 1 and posts a new one 10 seconds out.
        this.activity.handler.removeMessages(1);
        this.activity.handler.sendEmptyMessageDelayed(1, 10000L);

        if (!AppUtils.isListEmptyOrTooShort(this.activity.groupNames, position)) {
            this.activity.curGroup = this.activity.groupNames.get(position);

            // Matching is by display string; a group whose name equals the favourites label always
            // gets favoriteChannels.
            if (this.activity.curGroup.equals(AppUtils.getString(R.string.collect_group))) {
                this.activity.curChannelList = LiveApplication.favoriteChannels;
            } else if (this.activity.curGrouplist != null) {
                // A name absent from curGrouplist makes curChannelList null.
                this.activity.curChannelList = this.activity.curGrouplist.get(this.activity.curGroup);
            }

            // A non-empty list gets favourite flags refreshed and the column rebuilt; otherwise
            // only the no-data view is shown.
            if (!AppUtils.isListEmpty(this.activity.curChannelList)) {
                this.activity.refreshFavoriteState();
                this.activity.initChannelList();
                this.activity.viewHolder.showNoData(false);
            } else
                this.activity.viewHolder.showNoData(true);

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
