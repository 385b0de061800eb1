/*
 * Presents three login choices (code, account and demo experience) as a horizontally moving image
 * group and sends the user to the matching flow. The group reports the focused item through
 * focusPoint into the static point, and both its onClick and the Enter key compare that value with
 * the drawable IDs to pick an activity or run the demo login. Left/Right keys and horizontal
 * flings go through turnLelf and turnRight, which fade out the description and, when the fade
 * ends, set its text from point. The demo login hashes a fixed password with MD5, RSA-encrypts the
 * hash with a stored or built-in public key, hex-encodes it and runs Login.YJXLogin.
 */
package com.belretro.yjxyuetv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.thread.Login;
import com.belretro.yjxyuetv.view.MultiViewGroup;

/*
 * 登陆页
 * 
 * 作用：User登陆
 */
public class LoginActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private static final String TAG = "LoginActivity";

	private TextView descri;                 // 描叙信息内容
	private MultiViewGroup multiViewGroup;   // 自定义滑动控件（效果）
	private GestureDetector gestureDetector; // 触控点捕捉
	private LinearLayout loginLinear;	     // 容器
	private LinearLayout layout;             // 容器
	
	private int width;                       // 显示控件宽度
	private int height;                      // 显示控件高度
	private Animation alphaAnimation = null; // 过渡渐变透明动画
	/**
	 * Fling thresholds: a horizontal travel above 20 pixels with any nonzero horizontal speed
	 * counts as a swipe.
	 */
	private int verticalMinDistance = 20;    // 最小滑动距离
	private int minVelocity = 0;             // 最小滑动速度
	private static int[] resIDs = { R.drawable.login_code, // 动画图片
			R.drawable.login_account,
			R.drawable.login_direct };
	/**
	 * Static, so it outlives a single instance of this activity; the initial -1 matches no
	 * drawable ID, so Enter does nothing until focusPoint has been called.
	 */
	private static int point = -1;           // 图片指针

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 初始化视图及数据
		initView();
		initData();

	}

	/**
	 * 初始化数据
	 *
	 * 作用：检测版本更新
	 */
	private void initData() {

		// check新版本检测
		if (null != AppContext.appUpdateBundle) {
			// appUpdateBundle is static, so the update flow runs on every creation of this screen
			// while it stays non-null.
			AppContext.getAppInstance(this).appUpdate(this);
		}
	}

	private void initView() {
		gestureDetector = new GestureDetector(getApplicationContext(), this);
		loginLinear = (LinearLayout) findViewById(R.id.activity_login_linear);
		// Being long-clickable lets the layout consume the down event itself, so later move and up
		// events still reach this listener even though onDown returns false.
		loginLinear.setLongClickable(true);
		loginLinear.setOnTouchListener(this);
		
		descri = (TextView) findViewById(R.id.descri);
		layout = (LinearLayout) findViewById(R.id.main_viewGrow);
		width = (int) getResources().getDimension(R.dimen.mult_view_grow_width);
		// Items are square: the height is set to the width read from the dimension resource.
		height = width;
		multiViewGroup = new MultiViewGroup(getApplicationContext(), resIDs,
				width, height, new MultiViewGroup.OnItemSelectListener() {

					@Override
					public void focusPoint(int point) {
						LoginActivity.point = point;
					}

					@Override
					public void onClick(int resID) {
						switch (resID) {
						// 验证码登陆
						case R.drawable.login_code:
							startToActity(CodeLoginActity.class);
							break;
						// 账号登陆
						case R.drawable.login_account:
							startToActity(AccountLoginActity.class);
							break;
						// 体验登陆
						case R.drawable.login_direct:
							directExperienceBtnOnClick();
							break;
						}
					}
				});
		layout.addView(multiViewGroup);
	}

	private void startToActity(Class<? extends BaseActivity> clazz) {
		Intent intent = new Intent(LoginActivity.this, clazz);
		// Copies the extras this activity was started with into the new intent, forwarding them to
		// the chosen login screen.
		intent.putExtras(getIntent());
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.i(TAG, "keyCode = " + keyCode);
		// keyCode OK
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

			// Uses the same drawable-ID cases as the group's onClick, so Enter and a click on the
			// focused item reach the same flow.
			switch (point) {
			// 验证码登陆
			case R.drawable.login_code:
				startToActity(CodeLoginActity.class);
				break;
			// 账号登陆
			case R.drawable.login_account:
				startToActity(AccountLoginActity.class);
				break;
			// 体验登陆
			case R.drawable.login_direct:
				directExperienceBtnOnClick();
				break;
			}

		}
		// KeyEvent.KEYCODE_DPAD_LEFT:        // 左
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			turnLelf();
		}
		// KeyEvent.KEYCODE_DPAD_RIGHT:       // 右
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			turnRight();
		}
		// KeyEvent.KEYCODE_BACK:
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppContext.getAppInstance(getApplicationContext()).exitAppDialog(this);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		multiViewGroup.setCount(0);
		super.onDestroy();
	}

	/**
	 * 向左轮询执行方法
	 */
	private void turnLelf() {
        // When the group reports it cannot turn, the key or fling is ignored entirely, with
        // neither fade nor move.
        if (multiViewGroup.isTurn()) {
           // Moving left can only land on the code or account item, so the fade is skipped when
           // already on the code item, and the end handler covers just those two texts.
           if (point != R.drawable.login_code) {
	           alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
	           alphaAnimation.setDuration(600L);
	           alphaAnimation.setFillAfter(false);
	           descri.startAnimation(alphaAnimation);
	
	           // 动画监听器
	           alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
	
	        	   /** 动画Start  **/
	        	   @Override
	        	   public void onAnimationStart(Animation animation) {
	        	   }
	
	        	   /** 动画重复 **/
	        	   @Override
	        	   public void onAnimationRepeat(Animation animation) {
	        	   }
	
	        	   /** 动画结束 **/
	        	   @Override
	        	   public void onAnimationEnd(Animation animation) {
	        		   
	        		   descri.clearAnimation();
	        		   // Runs when the 600 ms fade ends and reads point at that moment, after
	        		   // startMoveToLelf below has already been called.
	        		   switch (point) {
				           case R.drawable.login_code:
				        	   descri.setText(getResources().getString(R.string.login_text));
				               break;
				           case R.drawable.login_account:
				        	   descri.setText(getResources().getString(R.string.login_another_text));
				               break;
			           }
	              }
	          });
          }
          multiViewGroup.startMoveToLelf();
       }
	}

	/**
	 * 向右轮询执行方法
	 */
	private void turnRight() {
		if (multiViewGroup.isTurn()) {
			// Mirror of turnLelf: moving right can only land on the account or direct item, so
			// those are the only texts set.
			if (point != R.drawable.login_direct) {
				alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
				alphaAnimation.setDuration(600L);
				alphaAnimation.setFillAfter(false);
				descri.startAnimation(alphaAnimation);
	
				// 动画监听器
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
	
					/** 动画Start **/
					@Override
					public void onAnimationStart(Animation animation) {
					}
	
					/** 动画重复 **/
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
	
					/** 动画结束 **/
					@Override
					public void onAnimationEnd(Animation animation) {
						
						descri.clearAnimation();
						switch (point) {
				           case R.drawable.login_account:
				        	   descri.setText(getResources().getString(R.string.login_another_text));
				               break;
				           case R.drawable.login_direct:
				        	   descri.setText(getResources().getString(R.string.login_direct_text));
				               break;
			           }
					}
				});
			}
			multiViewGroup.startMoveToRight();
		}
	}

	/**
	 * 使用标准账号体验产品功能Button ==> onClick Method
	 */
	protected void directExperienceBtnOnClick() {
		// 操作日志记录
		MainService.addHandleLog(LoginActivity.this, HandleType.LOGIN_NORMAL);

		String account = "yjxdemo";
		String psw = "DEMO_PASSWORD_PLACEHOLDER";
		String pswRSA = "";

		try {
			LogUtil.d(TAG, "initView", "密码经MD5加密");

			// A stored publicKey takes precedence; a null or whitespace-only value falls back to
			// the built-in key.
			String publicKey = AppConfig
					.getPreferences(getApplicationContext())
					.getString(
							"publicKey", null);

			if (StringUtils.isTrimedEmpty(publicKey)) {
				publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
			}

			// Any failure while hashing or encrypting shows a toast and returns before any login
			// is attempted.
			pswRSA = rsa(MD5Coder.getMD5(psw.getBytes()), publicKey);

			LogUtil.d(TAG, "initView", "MD5加密后再进行RSA加密完成");
		}
		catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showToast(LoginActivity.this, "数据出错", Toast.LENGTH_LONG);
			return;
		}

		// 登录
		if (!StringUtils.isTrimedEmpty(pswRSA)) {
			// The login task is started only when encryption produced a non-empty string; account,
			// password and loginType travel in this bundle.
			Bundle bundle = new Bundle();
			bundle.putString("account", account);
			bundle.putString("password", pswRSA);
			// 登录类型
			bundle.putString("loginType", String.valueOf(2));

			// 登录异步方法
			new Login.YJXLogin(LoginActivity.this,
					"正在登录...",
					false).execute(bundle);
		}
	}

	/**
	 * RSA加密操作
	 */
	private static String rsa(String content, String publicKey) throws Exception {
		byte[] data = content.getBytes();
		byte[] encodedData = RSACoder.encryptByPublicKey(data, publicKey);

		StringBuilder result = new StringBuilder();
		for (byte b : encodedData) {
			// Each byte becomes two lowercase hex digits from its high and low nibble; for byte
			// 0xA3 (-93), (b >>> 4) & 0xf gives 10 ("a") and b & 0xf gives 3, producing "a3".
			result.append(Integer.toString((b >>> 4) & 0xf, 16)).append(
					Integer.toString(b & 0xf, 16));
		}
		return result.toString();
	}

	/**
	 * 触碰事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hands every touch on the login layout to the detector, which calls back onFling below.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * A leftward swipe starting at x=300 and ending at x=250 gives 300 - 250 = 50 > 20 and calls
	 * turnLelf; the opposite direction calls turnRight, and false is returned in all cases.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向左滑动
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			turnLelf();
		}
		// 向右滑动
		else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			turnRight();
		}
		return false;
	}
}
