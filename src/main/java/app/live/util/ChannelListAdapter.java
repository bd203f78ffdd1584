/*
 * Builds the rows of the channel column from a list of ChannelInfo and recycles row views through
 * a holder stored in each view's tag. Each row shows the name and the number
 * AppUtils.padToThreeDigits makes from ChannelInfo.position. Callers write channels or
 * selectedChannelName directly and then call notifyDataSetChanged to redraw.
 */
package app.live.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hailuolive.R;

import java.util.ArrayList;

import app.model.ChannelInfo;

/**
 * Adapter for the channel column. It highlights the row whose name equals selectedChannelName and
 * marks favourites from ChannelInfo.isFavorite.
 */
public class ChannelListAdapter extends BaseAdapter {
    /**
     * This list is shared with whoever built the adapter; a null list gives a count of zero.
     */
    public ArrayList<ChannelInfo> channels;
    /**
     * Each row's channel name is compared with this value; null matches no row.
     */
    public String selectedChannelName;
    public Context context;

    public ChannelListAdapter(Context context, ArrayList<ChannelInfo> channels, String selectedChannel) {
        this.context = context;
        this.channels = channels;
        this.selectedChannelName = selectedChannel;
    }

    @Override
    public int getCount() {
        return this.channels != null ? this.channels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ChannelInfo, so callers read entries from channels.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ChannelViewHolder holder;

        // A fresh row is inflated and its four child views are looked up once, then kept in the
        // tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ChannelViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.live_channellist_item, null);
            holder.channelNoText = view.findViewById(R.id.channelNo);
            holder.channelNameText = view.findViewById(R.id.channelName);
            holder.collectStatusIcon = view.findViewById(R.id.channel_collect_status);
            holder.backgroundView = view.findViewById(R.id.channelBackGround);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ChannelViewHolder) view.getTag();
        }

        // A row whose position the guard rejects, or whose entry is null, is returned with
        // whatever text and colours the recycled view last had.
        if (!AppUtils.isListEmptyOrTooShort(channels, position)) {
            ChannelInfo channel = this.channels.get(position);
            if (channel != null) {
                holder.channelNameText.setText(channel.getChannelName());
                holder.channelNoText.setText(AppUtils.padToThreeDigits(channel.position));

                // Both background branches set a value, so a recycled row never keeps a previous
                // row's highlight.
                if (channel.getChannelName().equals(selectedChannelName)) {
                    holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.main_color));
                } else {
                    holder.backgroundView.setBackgroundResource(R.drawable.live_item_bg);
                }

                // CollectRequestCallback sets isFavorite after the server accepts a change.
                if (channel.isFavorite) {
                    holder.collectStatusIcon.setImageResource(R.drawable.channel_collected);
                } else {
                    holder.collectStatusIcon.setImageResource(R.drawable.channel_normal);
                }
            }
        }
        return view;
    }

    public static class ChannelViewHolder {
        public TextView channelNameText;
        public TextView channelNoText;
        public LinearLayout backgroundView;
        public ImageView collectStatusIcon;
    }
}
