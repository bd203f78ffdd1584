/*
 * Receives the server reply to a province change. The result text is parsed by
 * AppUtils.parseResult and, when that yields an item, its name is shown as a toast. Failures are
 * ignored.
 */
package app.adapter;

import app.live.util.AppUtils;

import app.model.NamedIndex;
import app.net.ResultCallback;

import cz.msebera.android.httpclient.Header;

/**
 * 切换省份回调
 */
public class ProvinceResponseHandler implements ResultCallback {

	public ProvinceResponseHandler(SettingsMenuDialog dialog) {
		
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String result) {
		NamedIndex item = AppUtils.parseResult(result);
		//是否有结果
		if (item != null) {
			AppUtils.showToast(item.name);
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		
	}

}
