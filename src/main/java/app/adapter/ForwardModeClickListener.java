/*
 * Handles a click in the playback-direction list by saving isForward, true only for row 0, to
 * shared preferences and highlighting the clicked row. Nothing else is changed at click time.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * 点击切换回放模式
 */
public class ForwardModeClickListener implements AdapterView.OnItemClickListener {

	public final SettingsMenuDialog dialog;

	public final MenuAdapter adapter;
	
	public ForwardModeClickListener(SettingsMenuDialog dialog, MenuAdapter adapter) {
		this.dialog = dialog;
		this.adapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//重置定时器
		SettingsMenuDialog.resetHideTimer(dialog);
		
		Context context = dialog.activity; 

		boolean isForward = (position == 0);
        SharedPreferences mySharedPreferences = context.getSharedPreferences("beike_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isForward", isForward);
        // commit writes synchronously, so the value is stored before the list redraws.
        editor.commit();
		
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
	
}
