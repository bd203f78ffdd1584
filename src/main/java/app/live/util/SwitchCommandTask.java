/*
 * Sends one HTTP GET to a stored address and ignores the reply.
 */
package app.live.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one command to the local P2P proxy. Runs off the UI thread because it does network I/O.
 */
public class SwitchCommandTask implements Runnable {
    public final String url;

    public SwitchCommandTask(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Reading the status code is what actually sends the request, but the code itself is
            // never checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
