package app.live.util;

import com.mimenix.LiveApplication;
import com.mimenix.live.LiveActivity;

import java.util.HashMap;

import app.net.CryptoUtils;

/**
 * Starts playback of one URL on the current player with a request header. It touches views, so it
 * must run on the UI thread.
 */
public class PlayVideoTask implements Runnable {
    public final LiveActivity activity;
    public final String videoUrl;

    public PlayVideoTask(LiveActivity activity, String videoUrl) {
        this.activity = activity;
        this.videoUrl = videoUrl;
    }

    @Override
    public void run() {
        this.activity.viewHolder.setProgressVisible(true);
        this.activity.showMessage(-1);

        HashMap<String, String> headers = new HashMap();
        // The header value is built from the secret followed by the current time in seconds, so it
        // changes every second.
        headers.put("authorization",
                CryptoUtils.encrypt(LiveApplication.appInfo.secret + AppUtils.currentTimeSeconds()));

        this.activity.viewHolder.player.setVideoPath(this.videoUrl);
        this.activity.viewHolder.player.setHeader(headers);
        this.activity.viewHolder.player.setPlayCallBack(this.activity.callback);
    }
}
