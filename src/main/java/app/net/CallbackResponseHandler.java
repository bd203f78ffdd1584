/*
 * Adapts the async HTTP library's text handler to ResultCallback. Failures are passed on as
 * throwable plus body text, and successes as status, headers and body. When the callback is null,
 * both outcomes are dropped silently.
 */
package app.net;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public final class CallbackResponseHandler extends TextHttpResponseHandler {

    private final ResultCallback callback;

    public CallbackResponseHandler(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        if (null != callback) {
            callback.onFailure(throwable, responseString);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        if (null != callback) {
            callback.onSuccess(statusCode, headers, responseString);
        }
    }

}
