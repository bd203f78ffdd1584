/*
 * Handles a click in the province list. It stores the chosen province code in LiveApplication and,
 * when app info is loaded, posts that code to the server's setprovince endpoint with the app's key
 * and user id. The server's reply is passed to ProvinceResponseHandler, and the clicked row is
 * highlighted.
 */
package app.adapter;

import android.view.View;
import android.widget.AdapterView;

import app.live.util.AppUtils;

import com.mimenix.LiveApplication;
import com.loopj.android.http.RequestParams;

import app.model.KeyValue;
import app.net.HttpHelper;

import java.util.ArrayList;

/**
 * 省份切换
 */
public class ProvinceClickListener implements AdapterView.OnItemClickListener {

	public final SettingsMenuDialog dialog;
	public final ProvinceAdapter adapter;
	public final ArrayList lst;

	public ProvinceClickListener(SettingsMenuDialog dialog, ArrayList lst, ProvinceAdapter adapter) {
		this.dialog = dialog;
		this.lst = lst;
		this.adapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//重置定时器
		SettingsMenuDialog.resetHideTimer(this.dialog);
		
		if (AppUtils.isListEmptyOrTooShort(lst, position)) {
			return;
		}
		
		//获取选项内容
		KeyValue item = (KeyValue) lst.get(position);
		//提交省份设置
		if (item != null) {
			// The code is kept even when appInfo is null; in that case no request is sent and the
			// choice stays local.
			LiveApplication.provinceCode = item.code;
			if (LiveApplication.appInfo != null) {
				RequestParams params = new RequestParams();
				params.put("k", LiveApplication.appInfo.apiKey);
				params.put("uid", LiveApplication.appInfo.userId);
				params.put("area", LiveApplication.provinceCode);
				HttpHelper.post(LiveApplication.serverDomain + "/tv/addfav/setprovince", params,
						new ProvinceResponseHandler(dialog));
			}
		}
		
		// The row is highlighted at once, before any server reply arrives and whatever that reply
		// turns out to be.
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
	
}
