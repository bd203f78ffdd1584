/*
 * Sends form POST requests through one shared static async client and forwards the text outcome to
 * a ResultCallback, skipping the callback when it is null. The client is a public static field
 * created at class load, so any setting changed on it applies to every later request.
 */
package app.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class HttpHelper {

    public static AsyncHttpClient client;

    static {
        client = new AsyncHttpClient();
    }

    public static void post(String url, RequestParams params, final ResultCallback callback) {
        // Same forwarding as CallbackResponseHandler, written inline: failure gives throwable and
        // body, success gives status, headers and body.
        client.post(url, params, new TextHttpResponseHandler() {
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
        });
    }

}
