/*
 * Binds a list of group names to a list widget as one text row per name. Recycled row views keep a
 * tag-held holder, so each row looks up its TextView only once. The list is kept by reference, so
 * changes made to it appear on the next redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hailuolive.R;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    /**
     * Cached TextView of one row, stored as that row's tag so a recycled row skips findViewById.
     */
    private static class GroupViewHolder {
        TextView textView;
    }

    private LayoutInflater inflater;

    ArrayList<String> groupNames;

    public GroupAdapter(Context context, ArrayList<String> groupList) {
        inflater = LayoutInflater.from(context);
        groupNames = groupList;
    }

    @Override
    public int getCount() {
        return groupNames.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the name, so callers must index groupNames themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and
        // given a holder; otherwise the holder from that row's earlier inflation is reused.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.live_group_text, null);
            holder = new GroupViewHolder();
            holder.textView = convertView.findViewById(R.id.groupText);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.textView.setText(groupNames.get(position));

        return convertView;
    }
}
