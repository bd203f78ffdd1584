/*
 * Keeps the settings dialog open while the province list is scrolled: each scroll-state change
 * restarts the dialog's ten-second auto-hide timer. Scroll positions themselves are ignored.
 */
package app.adapter;

import android.widget.AbsListView;

/**
 * 列表滚动监听
 */
public class MenuScrollListener implements AbsListView.OnScrollListener {

	public final SettingsMenuDialog dialog;
	
	public MenuScrollListener(SettingsMenuDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//重置定时器
		SettingsMenuDialog.resetHideTimer(this.dialog);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
