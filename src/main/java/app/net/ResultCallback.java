/*
 * Receives HTTP outcomes: a failure with its error and any body text, or a success with status,
 * headers and body.
 */
package app.net;

import cz.msebera.android.httpclient.Header;

public interface ResultCallback {

    void onFailure(Throwable throwable, String responseString);

    /**
     *
     * @param statusCode The status code of the response
     * @param responseString The body of the HTTP response from the server
     */
    void onSuccess(int statusCode, Header[] headers, String responseString);

}
