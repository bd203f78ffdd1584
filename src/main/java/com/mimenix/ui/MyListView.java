/*
 * A ListView that keeps its selection across focus changes: on regaining focus it reselects the
 * same item at the same offset, or a position stored with setSelectPos, or the first item. On
 * losing focus it deselects the current view. While unfocused it reports touch mode.
 */
package com.mimenix.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 *
 * 自定义 ListView
 */
public class MyListView extends ListView {

	/**
	 * The position to restore on the next focus change when no view is selected; INVALID_POSITION
	 * means none, and it is cleared after use.
	 */
	public int pendingSelection = AdapterView.INVALID_POSITION;

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}


	@Override
	public boolean isInTouchMode() {
		if (hasFocus()) {
			return super.isInTouchMode();
		} else {
			return true;
		}
	}

	/**
	 * The registered focus listener is called directly near the end, since the base class method
	 * that would otherwise do it is not called here.
	 */
	@Override
	public void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		int currentSelectedPosition = getSelectedItemPosition();
		if (getSelectedView() != null) {
			// 获取 当前选中项 距离list顶部的高度
			int currentSelectedTop = getSelectedView().getTop();
			// 如果 list获取焦点，按原来的位置重新选中该项
			if (gainFocus) {
				setSelectionFromTop(currentSelectedPosition, currentSelectedTop);
			}
		} else if (pendingSelection >= 0) {
			// Posted so it runs after pending layout, whether focus was gained or lost. With
			// pendingSelection 12 and first visible position 8, child 4 supplies the top offset;
			// an off-screen position is simply selected.
			post(new Runnable() {
					public void run() {
						View selectedChild = getChildAt(pendingSelection - getFirstVisiblePosition());
						if (selectedChild != null) {
							int selectedChildTop = selectedChild.getTop();
							setSelectionFromTop(pendingSelection, selectedChildTop);
						} else {
							setSelection(pendingSelection);
						}
						pendingSelection = AdapterView.INVALID_POSITION;
					}
				}
				);
		} else if (gainFocus) {
			// Losing focus keeps the list where it is.
			setSelection(0);
			// 使 第一个选项 处于选中状态
		}

		OnFocusChangeListener focusChangeListener = getOnFocusChangeListener();
		if (focusChangeListener != null) {
			focusChangeListener.onFocusChange(this, gainFocus);
		}
		
		// Clearing the selected flag on focus loss keeps the item from staying highlighted.
		View focusedView = getSelectedView();
		if (focusedView != null && !gainFocus) {
            focusedView.setSelected(false);
        }
		
	}
	
	public void setSelectPos(int pos){
		pendingSelection = pos;
	}

}
