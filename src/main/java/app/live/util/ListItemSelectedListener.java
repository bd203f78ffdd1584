/*
 * Restarts the 10-second delay of message 1 on the activity's handler each time an item selection
 * moves, removing any pending copy first. Clearing the selection does nothing.
 */
package app.live.util;

import android.view.View;
import android.widget.AdapterView;

import com.mimenix.live.LiveActivity;

public class ListItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final LiveActivity activity;

    public ListItemSelectedListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.activity.handler.removeMessages(1);
        this.activity.handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
