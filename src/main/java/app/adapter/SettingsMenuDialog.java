/*
 * Builds the settings dialog: a main menu on the left whose selection or click calls showMenuPanel
 * to reveal one right-hand panel. Each option list (terminal type, decoding, playback direction,
 * province) has an adapter whose highlighted row is loaded from shared preferences or
 * LiveApplication state and updated by its own click listener. The dialog dismisses itself after
 * ten seconds without interaction: hideHandler holds one delayed message 0, and resetHideTimer,
 * the key listener and the list listeners keep replacing it. All views are looked up in onCreate,
 * so showMenuPanel and the listeners expect onCreate to have run.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.live.util.AppUtils;

import app.model.KeyValue;

import com.mimenix.LiveApplication;
import com.mimenix.live.LiveActivity;
import com.mimenix.ui.MyListView;
import com.hailuolive.R;

import java.util.ArrayList;

/**
 * 设置菜单
 */
public class SettingsMenuDialog extends Dialog {

	/**
	 * Owning live activity; the listeners use it for preferences, the player controller and the
	 * current channel.
	 */
	public LiveActivity activity; 
	
	public MyListView leftMenu;
	
	//终端类型选择按钮
	public MyListView deviceMenu;
	//解码模式选择按钮
	public MyListView decodeMenu;
	//回放选项按钮
	public MyListView playbackMenu;
	//切换省份选项按钮
	public MyListView provinceMenu;
	
	//app信息
	public ImageView infoImage;
	public TextView infoText;
	public LinearLayout infoPanel;
	
	public SettingsMenuDialog(LiveActivity activity) { 			
		super(activity, R.style.selectorDialog); 
		this.activity = activity;
	}
	
	/**
	 * 定时销毁
	 */
	public Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the activity is finishing, the message is dropped so the dialog is not
			// dismissed over a closing window.
			if (activity.isFinishing()) {
				return;
			}
			
			if (0 == msg.what) {
				SettingsMenuDialog.this.dismiss(); 
			}
		}
	};

	
	/**
	 * 重置自动销毁定时器
	 * @param dialog
	 */
	public static void resetHideTimer(SettingsMenuDialog dialog) {
		//重置定时器
		dialog.hideHandler.removeMessages(0);
		// Removing first leaves a single pending hide message, so each call pushes dismissal to
		// ten seconds after the latest interaction; e.g. a click at 3 s moves the dismissal from
		// 10 s to 13 s.
		dialog.hideHandler.sendEmptyMessageDelayed(0, 10000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.live_menu_layout);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
		// The window takes half the cached screen size in each direction; e.g. a 1920x1080 screen
		// gives a 960x540 dialog.
		lp.width = LiveApplication.screenWidth / 2;

		lp.height = LiveApplication.screenHeight / 2; 
		lp.gravity = Gravity.CENTER;
		
		Window window = this.getWindow(); 
		
		window.setBackgroundDrawableResource(R.drawable.dialog_bg);
		
		window.setAttributes(lp); 
		
		//1.主选项
		leftMenu = findViewById(R.id.menu_leftId); 
		leftMenu.setOnItemSelectedListener(new MenuSelectListener(this));
		leftMenu.setOnItemClickListener(new MenuItemClickListener(this));

		ArrayList<String> leftmenuTitle = new ArrayList<String>();
		leftmenuTitle.add(activity.getString(R.string.menu_title2));
		leftmenuTitle.add(activity.getString(R.string.menu_title3));
		leftmenuTitle.add(activity.getString(R.string.menu_title4));
		
		GroupAdapter adapter = new GroupAdapter(activity, leftmenuTitle);   
		leftMenu.setAdapter(adapter);
		// Focus starts on the main menu, so key navigation selects a row at once, and
		// MenuSelectListener turns that selection into a visible panel.
		leftMenu.requestFocus();
		
		/**
		 * 终端类型
		*/
		deviceMenu = findViewById(R.id.menu_id0);
		
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(activity.getString(R.string.menu_phone));
		titles.add(activity.getString(R.string.menu_tv));
        
		MenuAdapter menuAdapter = new MenuAdapter(activity, titles);   
		deviceMenu.setAdapter(menuAdapter); 
		
		SharedPreferences preferences = activity.getSharedPreferences("beike_config", Context.MODE_PRIVATE);
		// isTV defaults to false when it was never written, as LiveApplication reads it.
		boolean isTv = preferences.getBoolean("isTV", false);
		//界面选中状态 0:手机 1:电视
		menuAdapter.selectedIndex = isTv ? 1 : 0;
		menuAdapter.notifyDataSetChanged();
		//处理点击事件
		deviceMenu.setOnItemClickListener(new DeviceModeClickListener(this, menuAdapter));

		/**
		 * 软硬解选择；
		*/
		decodeMenu = findViewById(R.id.menu_id1);
		ArrayList<String> decodeTitles = new ArrayList<String>();
		
		decodeTitles.add(activity.getString(R.string.menu_decode_hard));
		decodeTitles.add(activity.getString(R.string.menu_decode_soft));
		
		MenuAdapter decodeAdapter = new MenuAdapter(activity,decodeTitles);   
		decodeMenu.setAdapter(decodeAdapter);
		
		// A missing isHard reads as false, so a fresh install shows the soft-decode row as
		// selected.
		boolean isHard = preferences.getBoolean("isHard", false);
		//界面选中状态 0:硬解码 1:软解码
		decodeAdapter.selectedIndex = isHard ? 0 : 1;
		decodeAdapter.notifyDataSetChanged();
		//处理点击事件
		decodeMenu.setOnItemClickListener(new DecodeModeClickListener(this, decodeAdapter));
		
		/**
		 * 回放
		 */
		playbackMenu = findViewById(R.id.menu_id2);
		ArrayList<String> playbackTitles = new ArrayList<String>();
		
		playbackTitles.add(activity.getString(R.string.menu_ykq_1));
		playbackTitles.add(activity.getString(R.string.menu_ykq_2));
		
		MenuAdapter playbackAdapter = new MenuAdapter(activity,playbackTitles);   
		playbackMenu.setAdapter(playbackAdapter);
		
		//界面选中状态，0:正向选择,1:逆向选择
		playbackAdapter.selectedIndex = AppUtils.isForwardEnabled(activity) ? 0 : 1;
		playbackAdapter.notifyDataSetChanged();
		//处理事件
		playbackMenu.setOnItemClickListener(new ForwardModeClickListener(this, playbackAdapter));
		
		
		/**
		 * 切换省份
		 */
		provinceMenu = findViewById(R.id.menu_id3);
		ArrayList<KeyValue> lst = LiveApplication.provinces;
		
		// The province list gets an adapter and listeners only when LiveApplication.provinces has
		// entries.
		if (!AppUtils.isListEmpty(lst)) {
			ArrayList<String> data = new ArrayList<String>();
			KeyValue item = null;
			//选中位置
			int selectedPos = 0;
			int count = lst.size();
			
			for (int i = 0; i < count; ++i) {
				item = lst.get(i);
				// Null entries add no row to data. selectedPos ends as the last index whose code
				// equals the current provinceCode, and stays 0 when none matches.
				if (item != null) {
					data.add(item.label);
					if (item.code == LiveApplication.provinceCode) {
						selectedPos = i;
					}
				}
			}
			
			ProvinceAdapter provinceAdapter = new ProvinceAdapter(activity, data);
			provinceMenu.setAdapter(provinceAdapter);
			
			//选中状态
			provinceAdapter.selectedIndex = selectedPos;
			// Scrolling and focus are posted to the list rather than done here, so they run after
			// onCreate returns.
			provinceAdapter.notifyDataSetChanged();
			//滚动到并选中指定位置
			provinceMenu.post(new SelectPositionTask(this, selectedPos));
			
			//点击事件
			provinceMenu.setOnItemClickListener(new ProvinceClickListener(this, lst, provinceAdapter));
			//滚动监听
			provinceMenu.setOnScrollListener(new MenuScrollListener(this));
		}
		
		//infomation
		infoImage = findViewById(R.id.menu_id4);
		infoText = findViewById(R.id.menu_id4_msg);
		infoPanel = findViewById(R.id.menu_linear_show);
		
		
		//10s后自动销毁
		hideHandler.sendEmptyMessageDelayed(0, 10000);
		
		// 处理按键事件
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				//重置定时器
				hideHandler.removeMessages(0);
				hideHandler.sendEmptyMessageDelayed(0, 10000);
			
				// Returning false leaves the key to normal handling; the listener only restarts
				// the hide timer.
				return false;
			}
		});
		
		//取消销毁定时器
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the pending hide message so it cannot fire after the dialog is gone.
				hideHandler.removeMessages(0);
			}
		});
	} 
	
	
	/**
	 * Hides every right-hand panel, then shows one by main-menu row: 0 playback direction, 1
	 * province, 2 app info. Any other position leaves all panels hidden.
	 */
	public void showMenuPanel(int position) {
		deviceMenu.setVisibility(View.GONE);
		decodeMenu.setVisibility(View.GONE);
		playbackMenu.setVisibility(View.GONE);
		provinceMenu.setVisibility(View.GONE);
		infoPanel.setVisibility(View.GONE);
		
		switch (position) {
		case 0:
			playbackMenu.setVisibility(View.VISIBLE);
			break;
		case 1:
			provinceMenu.setVisibility(View.VISIBLE);
			break;

		case 2:
			// Without rootConfig, the info panel is shown with whatever image and text it already
			// holds.
			if (LiveApplication.rootConfig != null) {
				String logoUrl = LiveApplication.rootConfig.logo;
				if (logoUrl != null) {
					//加载logo
					AppUtils.displayImage(logoUrl, infoImage);
				}
				//版本信息
				infoText.setText(LiveApplication.rootConfig.description);
			}
			
			infoPanel.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	
}
