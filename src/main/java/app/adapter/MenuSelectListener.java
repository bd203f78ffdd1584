/*
 * Shows the panel for whichever main-menu row gains selection, so key focus moves switch panels
 * without a click. Losing the selection changes nothing.
 */
package app.adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * 菜单选中事件
 */
public class MenuSelectListener implements AdapterView.OnItemSelectedListener {

	public final SettingsMenuDialog dialog;

	public MenuSelectListener(SettingsMenuDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		dialog.showMenuPanel(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
