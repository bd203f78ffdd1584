/*
 * Shows menu titles as rows and marks the row at selectedIndex with a visible icon view, keeping
 * the icon invisible on every other row. Rows are recycled through a tag-held holder. The caller
 * sets selectedIndex, and the marker moves the next time rows are drawn.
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

public class MenuAdapter extends BaseAdapter {

    private static class MenuViewHolder {
        TextView titleView;
        TextView iconView;
    }

    private LayoutInflater inflater;
    /**
     * Index of the marked row. It defaults to 0, so the first row is marked until this is set; a
     * value outside 0..size-1 marks no row.
     */
    public int selectedIndex;

    ArrayList<String> titles;

    public MenuAdapter(Context context, ArrayList<String> menuTitles) {
        inflater = LayoutInflater.from(context);
        titles = menuTitles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the title string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;

        // Inflates and tags a new row only when none is recycled; otherwise it takes the holder
        // stored on the reused row.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.menu_textitem_layout, null);
            holder = new MenuViewHolder();
            holder.titleView = convertView.findViewById(R.id.text_title);
            holder.iconView = convertView.findViewById(R.id.text_title_ic);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        holder.titleView.setText(titles.get(position));
        // Visibility is set on every bind because a recycled row may still show the marker from
        // its previous position. INVISIBLE rather than GONE keeps the icon's space, so titles stay
        // aligned.
        holder.iconView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
