/*
 * Builds the rows of the group column from a list of group names and recycles row views through a
 * holder stored in each view's tag. The row at selectedPosition is drawn in the main colour and
 * every other row in white. ChannelItemClickListener writes selectedPosition and then calls
 * notifyDataSetChanged.
 */
package app.live.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hailuolive.R;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {
    /**
     * Starts at 0, so the first row is highlighted until this is set; -1 highlights no row.
     */
    public int selectedPosition;
    public ArrayList<String> groups;
    public LayoutInflater inflater;
    public Context context;

    public GroupListAdapter(Context context, ArrayList<String> groups) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the group name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.live_group_text, null);
            holder = new GroupViewHolder();
            holder.groupText = convertView.findViewById(R.id.groupText);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.groupText.setText(groups.get(position));

        // Both colour branches set a value, so recycled rows never keep an old highlight.
        if (position == selectedPosition) {
            holder.groupText.setTextColor(context.getResources().getColor(R.color.main_color));
        } else {
            holder.groupText.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    public static class GroupViewHolder {
        public TextView groupText;
    }
}
