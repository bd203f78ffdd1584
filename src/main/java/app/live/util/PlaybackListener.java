/*
 * Implements ValueCallback with no members, and its constructor ignores the activity it is given.
 */
package app.live.util;

import com.mimenix.live.LiveActivity;

import app.lib.callback.ValueCallback;

public class PlaybackListener implements ValueCallback {
    public PlaybackListener(LiveActivity activity) {
    }
}
