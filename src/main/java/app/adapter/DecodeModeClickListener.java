/*
 * Handles a click in the decode-mode list of the settings dialog: row 0 selects hardware decoding
 * and any other row the system player. The choice is saved as isHard in shared preferences and
 * applied to the activity's view controller. The current channel, if any, is then played again so
 * playback continues with the newly chosen player.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import app.live.util.LiveViewController;

import com.mimenix.live.LiveActivity;
import app.model.ChannelInfo;

/** 
 * 切换解码模式
 */
public class DecodeModeClickListener implements AdapterView.OnItemClickListener {

	public final SettingsMenuDialog dialog;
	public final MenuAdapter adapter;
	
	public DecodeModeClickListener(SettingsMenuDialog dialog, MenuAdapter adapter) {
		this.dialog = dialog;
		this.adapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//重置定时器
		SettingsMenuDialog.resetHideTimer(this.dialog);
		
		Context context = dialog.activity; 
		
		// Only row 0 counts as hardware; when the dialog opens, it maps a stored true back to row
		// 0 and anything else to row 1.
		boolean isHard = (position == 0);
        SharedPreferences mySharedPreferences = context.getSharedPreferences("beike_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isHard", isHard);
        editor.commit();
        
        LiveViewController holder = dialog.activity.viewHolder;
        
		if (position == 0) {
			//硬解码
			holder.useHardwarePlayer();
			
		} else {
			//软解码
			holder.useSystemPlayer();
		}
		
		//继续播放当前频道
		LiveActivity act = dialog.activity; 
		ChannelInfo item = act.currentChannel;
		if (item != null) {
			act.playStream(item.getUrl());
		}
		
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
	
}
