/*
 * Shows a centered dialog with a seek bar and an icon for picking a volume level. On creation it
 * reads the level saved in the shared preferences, shows it on the bar and picks the icon. Each
 * change of the bar sets the stream volume through MediaPlayerUtils, saves the level under the
 * same key, and posts a message to a static handler that swaps the icon between muted and sound.
 * Back, Menu, D-pad center and Enter close it.
 */
package com.belretro.yjxyuetv.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;

@SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
public class SeekbarDialog extends Dialog {
	private Activity mActivity;
	private int DIALOG_WIDTH=0;
	private int DIALOG_HEIGHT=0;
	private int WIDTH=0;
	private int HEIGHT=0;
	public AudioManager audiomanage;
	private SeekBar soundSeekBar;
	private ImageView soundImageView;
	private Context mContext;
	public SeekbarDialog(Context context ) {
		super(context, R.style.chatPageDialog);
		mContext=context;
		// The context must be an Activity or this cast throws.
		mActivity=(Activity) context;
		DisplayMetrics metric=new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);  //获取屏幕分辨率
		WIDTH=metric.widthPixels;
		HEIGHT=metric.heightPixels;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_toastsoundsize_layout);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();  
        getWindow().setGravity(Gravity.CENTER);  
        // With center gravity, y moves the dialog down from the screen center by this dimension,
        // converted to pixels.
        params.y= (int) mActivity.getResources().getDimension(R.dimen.setting_toastsoundsize_layout_top);
        getWindow().setAttributes(params);  
        // initView must run before initData, which uses both views; both need setContentView to
        // have run first.
        initView();
        initData();
	}

	private void initView() {
		soundImageView=(ImageView) findViewById(R.id.sound_ico);
		soundSeekBar=(SeekBar) findViewById(R.id.setting_toastsoundsize_layout_seekBar);
	}

	private void initData() {
		// A missing key yields 7, and any stored value outside 0..10 is replaced by 7, so a stored
		// 12 shows as 7.
		int soundSize=LoginUserInfo.getPreferences(mContext).getInt("setting_toastsoundsize_max", 7);
		if(soundSize<0||soundSize>10){
			soundSize=7;
		}
		soundSeekBar.setProgress(soundSize);
		soundImageView.setImageResource(soundSize == 0 ? R.drawable.no_sound_ico : R.drawable.sound_ico);
		soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The icon change goes through myHander as a message: progress 0 sends what 0
				// (muted icon), and any other value sends what 1 (sound icon).
				if(progress==0){
					Message newTask = Message.obtain();
					newTask.what = 0;
					newTask.obj = soundImageView;
					myHander.sendMessage(newTask);
				}else{
					Message newTask = Message.obtain();
					newTask.what = 1;
					newTask.obj = soundImageView;
					myHander.sendMessage(newTask);
				}
				soundSeekBar.setProgress(progress);
				// The bar's progress is passed straight through as the volume level, and commit
				// writes the preference before returning.
				MediaPlayerUtils.getInstance().setStreamVolume(mContext, progress);
				LoginUserInfo.getPreferences(mContext).edit().putInt("setting_toastsoundsize_max", progress).commit();
			}
		});
		
	}
	
	   @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Each of these keys dismisses the dialog, and the event is still passed to super, so
			// the default key handling also runs.
			if(keyCode==KeyEvent.KEYCODE_BACK){
				dismiss();
			}else if(keyCode==KeyEvent.KEYCODE_MENU){
				dismiss();
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
				dismiss();
			}
			return super.onKeyDown(keyCode, event);
		}

	   
	   // One static handler serves every dialog instance and runs on the looper of the thread that
	   // initializes the class. The obj of each message it handles must be an ImageView, or the
	   // cast fails.
	   public static Handler myHander = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					((ImageView) msg.obj).setImageResource(R.drawable.no_sound_ico);
					break;
				case 1:
					((ImageView) msg.obj).setImageResource(R.drawable.sound_ico);
					break;

				default:
					break;
				}    
			}  
		};
		
		@Override
		protected void onStop() {
			super.onStop();
		}
}
