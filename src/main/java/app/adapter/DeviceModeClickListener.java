/*
 * Handles a click in the terminal-type list: row 0 marks the app as running on a phone and any
 * other row as a TV. It updates the static LiveApplication.isPhone flag, stores the TV flag
 * through AppUtils.setTvMode and moves the adapter's highlighted row.
 */
package app.adapter;

import android.view.View;
import android.widget.AdapterView;

import app.live.util.AppUtils;
import app.live.util.LiveViewController;

import com.mimenix.LiveApplication;

/**
 * 切换终端类型
 */
public class DeviceModeClickListener implements AdapterView.OnItemClickListener {

	public final SettingsMenuDialog dialog;
	public final MenuAdapter adapter;
	
	public DeviceModeClickListener(SettingsMenuDialog dialog, MenuAdapter adapter) {
		this.dialog = dialog;
		this.adapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//重置定时器
		SettingsMenuDialog.resetHideTimer(this.dialog);
		// 0: 手机终端
		// The later setTvMode call decides the stored value: isTV ends false for row 0 and true
		// otherwise.
		AppUtils.setTvMode(dialog.activity, position == 0);
		
		LiveViewController controller = dialog.activity.viewHolder;
		
		if (position == 0) {
			// isPhone is read by VideoPrepareTask, which adds tap controls to the VOD player only
			// when it is true.
			LiveApplication.isPhone = true;
			AppUtils.setTvMode(controller.activity, false);
		}
		else {
			LiveApplication.isPhone = false;
			AppUtils.setTvMode(controller.activity, true);
		}
		
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
	
}
