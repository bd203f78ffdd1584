/*
 * Lists province names one per row and shows the icon view only on the row whose position equals
 * selectedIndex. Recycled rows keep their two views in a tag-held holder. The list is held by
 * reference, and selectedIndex is set from outside and takes effect on the next redraw.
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

public class ProvinceAdapter extends BaseAdapter {

    private static class ProvinceViewHolder {
        TextView titleView;
        TextView iconView;
    }

    private LayoutInflater inflater;

    ArrayList<String> provinces;
    /**
     * Marked row position, 0 by default. A negative or too-large value leaves every icon hidden.
     */
    public int selectedIndex;

    public ProvinceAdapter(Context context, ArrayList<String> provinceList) {
        inflater = LayoutInflater.from(context);
        this.provinces = provinceList;
    }

    @Override
    public int getCount() {
        return provinces.size();
    }

    @Override
    public Object getItem(int position) {
        // Gives back the position, not the province name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProvinceViewHolder holder;

        // New row with holder only when nothing is recycled; a reused row already carries its
        // holder as tag.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.province_text, null);
            holder = new ProvinceViewHolder();
            holder.titleView = convertView.findViewById(R.id.text_title);
            holder.iconView = convertView.findViewById(R.id.text_title_ic);
            convertView.setTag(holder);
        } else {
            holder = (ProvinceViewHolder) convertView.getTag();
        }

        holder.titleView.setText(provinces.get(position));
        // Reset on each bind so a reused row drops a stale marker. For example, with selectedIndex
        // 2 only the third row's icon is visible, and the others are INVISIBLE but still take
        // space.
        holder.iconView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
