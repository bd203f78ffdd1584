/*
 * Passes a click on the settings dialog's main menu to showMenuPanel, so clicking a row reveals
 * the same panel that selecting it does.
 */
package app.adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * 菜单点击事件
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {

	public final SettingsMenuDialog dialog;

	public MenuItemClickListener(SettingsMenuDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dialog.showMenuPanel(position);
	}
	
}
