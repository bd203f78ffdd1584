/*
 * Moves focus to the channel column when D-pad right is pressed down, mirroring LeftKeyListener
 * for the group column.
 */
package app.live.util;

import android.view.KeyEvent;
import android.view.View;

import com.mimenix.live.LiveActivity;

public class RightKeyListener implements View.OnKeyListener {
    public final LiveActivity activity;

    public RightKeyListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.activity.viewHolder.channelList.requestFocus();
        }
        // Returning false keeps every key event going to the view's own handling.
        return false;
    }
}
