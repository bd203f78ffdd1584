/*
 * Receives the server's reply to a favourite change for one channel. When the reply parses, the
 * result's name is shown as a toast. When its index is 200, the requested flag is stored on the
 * channel, the channel goes to LiveActivity.updateFavorite and the channel column is redrawn.
 */
package app.live.util;

import android.widget.BaseAdapter;

import com.mimenix.live.LiveActivity;

import cz.msebera.android.httpclient.Header;
import app.model.ChannelInfo;
import app.model.NamedIndex;
import app.net.ResultCallback;

public class CollectRequestCallback implements ResultCallback {
    public final LiveActivity activity;
    public final ChannelInfo channel;
    /**
     * The favourite state that was requested, written to the channel only on success.
     */
    public final boolean collected;

    public CollectRequestCallback(LiveActivity activity, ChannelInfo channel, boolean collected) {
        this.activity = activity;
        this.channel = channel;
        this.collected = collected;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        NamedIndex result = AppUtils.parseResult(responseBody);
        if (result != null) {
            AppUtils.showToast(result.name);
            // Only index 200 applies the change; any other value leaves channel.isFavorite as it
            // was.
            if (result.index == 200) {
                this.channel.isFavorite = this.collected;
                LiveActivity.updateFavorite(this.activity, this.channel);
                BaseAdapter adapter = this.activity.channelAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String responseBody) {
        // A failed request only logs the stack trace; the channel keeps its flag.
        error.printStackTrace();
    }
}
