/*
 * Shows a three-page onboarding pager driven by the D-pad keys and hands off to the login screen
 * after the last page. The pager reports each selected page through its listener, which stores the
 * position in index and checks the matching indicator button. The key handler reads index to
 * decide whether Left or Right may move the pager. Enter or Right on the last page increments a
 * stored show counter and opens LoginActivity.
 */
package com.belretro.yjxyuetv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.view.CustomRadioGroup;
import com.belretro.yjxyuetv.view.CustomViewPager;

/**
 * 引导页
 * 
 * 
 * 作用：User引导
 *
 */
public class GuideActivity extends BaseActivity {
	private CustomViewPager customViewPager;// 自定义ViewPager
	private CustomRadioGroup customRadioGroup;     // 自定义RadioGroup
	private LinearLayout llRadioGroupHolder;       // RadioButton容器视图
	/**
	 * Current page, from 0 to resIdsHouse.length - 1; it is written only by the pager's onSelected
	 * callback, never by the key handler.
	 */
	private int index = 0;                         // 轮播指针
	private int[] resIdsHouse = new int[] { R.layout.activity_guide1, R.layout.activity_guide2,
			R.layout.activity_guide3 };            // guide页面的Resource ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		// 初始化视图
		initView();

		// 初始化视图数据
		initData();

	}

	private void initView() {
		customViewPager = (CustomViewPager) findViewById(R.id.custom_view_pager);
		llRadioGroupHolder = (LinearLayout) findViewById(R.id.radio_group_holder);

		// One indicator button per guide page, so the indicator group and the pager always have
		// the same length.
		customRadioGroup = new CustomRadioGroup(this, resIdsHouse.length);
		llRadioGroupHolder.addView(customRadioGroup);
	}

	private void initData() {
		customViewPager.initData(resIdsHouse, new CustomViewPager.ItemListener() {
			
			@Override
			public void onSelected(int itemId) {
				index = itemId;
				customRadioGroup.setChecked(index);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 操作日志记录
		MainService.addHandleLog(GuideActivity.this, HandleType.KEY_PRESS);
		// KeyEvent.KEYCODE_ENTER          ==> OK or ENTER
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// With three pages, index 2 is the last, so Enter on page 0 or 1 does nothing.
			if (index == resIdsHouse.length - 1) {
				// 记录引导页展示次数
				int oldGuideTime = AppConfig.getPreferences(getApplicationContext())
						.getInt("guideTime", 0);
				// Reads guideTime (default 0) and stores it plus one, so the first completed guide
				// turns 0 into 1; commit writes synchronously before the login screen starts.
				AppConfig.getPreferences(getApplicationContext())
						.edit()
						.putInt("guideTime",
								oldGuideTime + 1).commit();

				Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

				// Finishing removes the guide from the back stack, so Back on the login screen
				// does not come back here.
				GuideActivity.this.finish();
			}
		}
		// KeyEvent.KEYCODE_DPAD_LEFT        ==> left
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// 移动至第一个视图时不执行视图移动
			if (index != 0) {
				customViewPager.turnLeft();
			}
		}
		// KeyEvent.KEYCODE_DPAD_RIGHT   ==> right
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// 移动至最后一个视图时不执行视图移动，进入登录页
			if (index != resIdsHouse.length - 1) {
				// Only requests the move; index changes later, when the pager calls onSelected.
				customViewPager.turnRight();
			} else {
				// 记录引导页展示次数
				int oldGuideTime = AppConfig.getPreferences(getApplicationContext())
						.getInt("guideTime", 0);
				AppConfig.getPreferences(getApplicationContext())
						.edit()
						.putInt("guideTime",
								oldGuideTime + 1).commit();

				Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

				GuideActivity.this.finish();
			}
		}
		// KeyEvent.KEYCODE_MENU
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
		}
		// KeyEvent.KEYCODE_BACK
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppContext.getAppInstance(getApplicationContext()).exitAppDialog(this);
		}
		// Every key is logged above and false is returned for all of them, without calling the
		// superclass handler.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		customViewPager.destory();
	}

}
