/*
 * Forwards the P2P engine's prepared event to the live screen by wrapping the play address in a
 * PlayVideoTask that runs on the activity's UI thread.
 */
package app.live.util;

import com.mimenix.live.LiveActivity;
import com.tvbus.engine.TVListener;

/**
 * Receives the P2P engine's events. The engine reports from its own thread, so the local address
 * of a started stream is played on the UI thread.
 */
public class EngineEventListener implements TVListener {
    public final LiveActivity activity;

    public EngineEventListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(String playUrl) {
        activity.runOnUiThread(new PlayVideoTask(activity, playUrl));
    }
}
