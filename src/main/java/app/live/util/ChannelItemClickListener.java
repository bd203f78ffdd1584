/*
 * Handles a tap on a channel row of the live screen. It first re-syncs the group column highlight
 * and myGroupIndex to the activity's curGroup. It then looks up the tapped entry in
 * curChannelList. An entry that is not live is handed to VodActivity. Any other non-null entry
 * becomes currentChannel, is highlighted in the channel adapter, has its number and name shown in
 * the overlay and is passed to playStream.
 */
package app.live.util;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.mimenix.live.LiveActivity;
import com.mimenix.live.VodActivity;

import app.model.ChannelInfo;

public class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    public final LiveActivity activity;

    public ChannelItemClickListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The group sync runs on every tap, even when the channel position is then rejected.
        if (!AppUtils.isListEmpty(this.activity.groupNames) && !TextUtils.isEmpty(this.activity.curGroup)) {
            // indexOf gives -1 when curGroup is not in groupNames, so no group is
            // highlighted and myGroupIndex becomes -1.
            int index = this.activity.groupNames.indexOf(this.activity.curGroup);
            this.activity.groupAdapter.selectedPosition = index;
            this.activity.groupAdapter.notifyDataSetChanged();
            this.activity.myGroupIndex = index;
        }

        if (!AppUtils.isListEmptyOrTooShort(this.activity.curChannelList, position)) {
            ChannelInfo channel = this.activity.curChannelList.get(position);

            // Non-live entries are opened in the VOD player
            if (channel != null && !channel.isLive) {
                Intent intent = new Intent();
                // getUrl is the media address both here and for live playback below.
                intent.putExtra("uri", channel.getUrl());
                intent.setClass(this.activity, VodActivity.class);
                this.activity.startActivity(intent);
                // Returning here keeps the VOD entry from also being played in the live player
                // below.
                return;
            }
        }

        // A null entry is neither opened nor played.
        if (!AppUtils.isListEmptyOrTooShort(this.activity.curChannelList, position)
                && this.activity.curChannelList.get(position) != null) {
            this.activity.currentChannel = this.activity.curChannelList.get(position);
            this.activity.curChannelName = this.activity.currentChannel.getChannelName();

            if (this.activity.channelAdapter != null) {
                // The adapter highlights by name, so every row that shares this channel's name is
                // highlighted.
                this.activity.channelAdapter.selectedChannelName = this.activity.curChannelName;
                this.activity.channelAdapter.notifyDataSetChanged();
            }

            // Any earlier error tip is cleared before the new stream starts.
            this.activity.viewHolder.showErrorTip(false, 0);
            this.activity.viewHolder.showChannelInfo(
                    AppUtils.padToThreeDigits(this.activity.currentChannel.position),
                    this.activity.curChannelName);
            this.activity.playStream(this.activity.currentChannel.getUrl());
        }
    }
}
