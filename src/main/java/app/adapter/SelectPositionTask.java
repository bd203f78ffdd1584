/*
 * Posted by the dialog to the province list view so that, on a later pass of the UI thread, the
 * saved province row is both marked and scrolled into selection.
 */
package app.adapter;

/**
 * 选中位置
 */
public class SelectPositionTask implements Runnable {

	public final int position;
	public final SettingsMenuDialog dialog;
	
	public SelectPositionTask(SettingsMenuDialog dialog, int position) {
		this.dialog = dialog;
		this.position = position;
	}
	
	@Override
	public void run() {
		//这个是选中状态
		dialog.provinceMenu.setSelectPos(position);
		//强制滚动、选中指定位置
		dialog.provinceMenu.setSelection(position);
	}
	
}
