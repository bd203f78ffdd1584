/*
 * Moves focus to the group column when D-pad left is pressed down on the watched view.
 */
package app.live.util;

import android.view.KeyEvent;
import android.view.View;

import com.mimenix.live.LiveActivity;

public class LeftKeyListener implements View.OnKeyListener {
    public final LiveActivity activity;

    public LeftKeyListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.viewHolder.groupList.requestFocus();
        }
        // Returning false lets the view's normal key handling still run for every key.
        return false;
    }
}
