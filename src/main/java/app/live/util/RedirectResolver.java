/*
 * Resolves a playback address off the UI thread. It sends one GET without following redirects and,
 * on a 200 or 302 reply, reads the realUrl response header, decrypts it with CryptoUtils and
 * passes the result to VodActivity.playVideo on the UI thread. Any other status, an empty header
 * or an exception reports uri_is_null through updatePlayPosition instead.
 */
package app.live.util;

import android.text.TextUtils;

import com.mimenix.live.VodActivity;
import com.hailuolive.R;

import app.net.CryptoUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 回放地址解析线程
 *
 */
public class RedirectResolver implements Runnable {

	public final String url;
	public final VodActivity activity;
	
	public RedirectResolver(VodActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public void run() {
		
		HttpURLConnection huc = null;
		try {
			URL url = new URL(this.url);
			huc = (HttpURLConnection) url.openConnection();

			huc.setRequestMethod("GET");
			// Redirects are not followed because the address comes from this response's own
			// header; following a 302 would return the target's headers instead.
			huc.setInstanceFollowRedirects(false);
			
			huc.connect();
			
			if (HttpURLConnection.HTTP_OK == huc.getResponseCode()
					|| HttpURLConnection.HTTP_MOVED_TEMP == huc.getResponseCode()) {
				String realUrl = huc.getHeaderField("realUrl");
				final String val = CryptoUtils.decrypt(realUrl);
				
				if (!TextUtils.isEmpty(realUrl)) {
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VodActivity.playVideo(activity, val);
						}
					});
				}
				else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VodActivity.updatePlayPosition(activity, R.string.uri_is_null);
						}
					});
				}
			}
			else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VodActivity.updatePlayPosition(activity, R.string.uri_is_null);
					}
				});
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			// An unreachable server ends as an unresolved address does.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VodActivity.updatePlayPosition(activity, R.string.uri_is_null);
				}
			});
		} finally {
			// The connection is closed in every outcome, including after an exception.
			if (huc != null) {
				huc.disconnect();
			}
		}
	}

}
