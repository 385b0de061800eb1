/*
 * Logs a user in with an account and password. The last saved account is pre-filled, and a six-dot
 * placeholder stands in for the saved password. The isChange flag, kept in step by two text
 * watchers, decides on click whether the stored password value is sent as is, or the typed
 * password is MD5-hashed and RSA-encrypted into hex. That encryption uses a public key from
 * preferences or a built-in fallback. The account, that value and login type 2 go in a Bundle to
 * Login.YJXLogin, and the exit image switches to LoginActivity.
 */
package com.belretro.yjxyuetv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.thread.Login;

/**
 * 帐号密码登录类
 *
 */
public class AccountLoginActity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AccountLoginActity";

	private ImageView imageExit;
	private Button btnLogin;
	private EditText editAccount;
	private EditText editPassword;

	/**
	 * Filled by initData only when both a non-blank account and a non-blank password were stored;
	 * otherwise both stay null and the account watcher does nothing.
	 */
	private String oldAccount = null;
	private String oldPsw = null;
	
	// 密码框显示的是已保存的密码占位符时为true
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);

		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imageExit = (ImageView) findViewById(R.id.account_img_exit);
		imageExit.setOnClickListener(this);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);

		editAccount = (EditText) findViewById(R.id.edit_account);
		editPassword = (EditText) findViewById(R.id.edit_password);
		// Any edit that leaves text other than the placeholder disarms reuse; setText("") calls
		// made elsewhere also end up here and clear isChange.
		editPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("......")) {
					AccountLoginActity.this.isChange = false;
				}
			}
		});
		editAccount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String newAccount = s.toString();
				String newPsw = editPassword.getText().toString();
				// This only runs when both a saved account and a saved password were loaded.
				// Typing the saved account back restores the placeholder and re-arms reuse. Typing
				// any other account empties the password field, but only if the field still holds
				// the placeholder of the saved password.
				if (!StringUtils.isTrimedEmpty(oldAccount) && !StringUtils.isTrimedEmpty(oldPsw)) {
					if (oldAccount.equals(newAccount)) {
						editPassword.setText("......");
						isChange = true;
					} else {
						if ("......".equals(newPsw)) {
							editPassword.setText("");
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
			case R.id.account_img_exit:
				startToActity(new LoginActivity());
				break;
			case R.id.btn_login:
				loginBtnOnClick();
				break;
	
			default:
				break;
		}
	}

	/**
	 * Only the class of the passed instance is used for the intent; finish() comes first so this
	 * screen does not remain behind LoginActivity.
	 */
	private void startToActity(Activity activity) {
		finish();
		Intent intent = new Intent(this, activity.getClass());
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

	}

	/**
	 * A blank account or password shows a toast, empties that field and sends nothing, and an
	 * encryption error shows a toast and sends nothing. Otherwise the stored password is reused
	 * when the armed placeholder is shown, or the trimmed text is hashed and encrypted.
	 */
	private void loginBtnOnClick() {
		MainService.addHandleLog(this, HandleType.LOGIN_NORMAL);
		String account = editAccount.getText().toString().trim();
		String psw = null;
		String pswRSA = null;

		if (StringUtils.isTrimedEmpty(account)) {
			ToastUtils.showToast(AccountLoginActity.this, R.string.activity_login_input_account_please, Toast.LENGTH_LONG);
			editAccount.setText("");
			return;
		} else {

			psw = editPassword.getText().toString().trim();
			// Reuse is one-shot: with isChange cleared, a second click that still shows the
			// placeholder goes through the hashing branch instead.
			if (psw.equals("......") && isChange) {
				pswRSA = oldPsw;
				isChange = false;
			} else if (StringUtils.isTrimedEmpty(psw)) {
				ToastUtils.showToast(AccountLoginActity.this, R.string.activity_login_input_account_please, Toast.LENGTH_LONG);
				editPassword.setText("");
				return;
			} else {
				try {
					// A non-blank "publicKey" in AppConfig preferences wins; otherwise the
					// built-in key below is used.
					String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
					if (StringUtils.isTrimedEmpty(publicKey)) {
						publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
					}
					pswRSA = rsa(MD5Coder.getMD5(psw.getBytes()), publicKey);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(AccountLoginActity.this, "数据出错", Toast.LENGTH_LONG);
					return;
				}
			}

			if (!StringUtils.isTrimedEmpty(pswRSA)) {
				Bundle data = new Bundle();
				data.putString("account", account);
				LogUtil.i(TAG, "initView", "pswRSA.indexOf(0) = " + pswRSA.indexOf(0));
				data.putString("password", pswRSA);
				data.putInt("loginType", 2);
				new Login.YJXLogin(AccountLoginActity.this, "正在登录...", false).execute(data);
			}
		}

	}

	/**
	 * Same encryption path, but for the fixed demo account and with no input checks; loginType is
	 * put as a String here rather than an int.
	 */
	protected void directExperienceBtnOnClick() {
		MainService.addHandleLog(this, HandleType.LOGIN_NORMAL);
		String account = "yjxdemo";
		String psw = "<DEMO_PASSWORD>";
		String pswRSA = null;

		try {
			String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
			if (StringUtils.isTrimedEmpty(publicKey)) {
				publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
			}
			pswRSA = rsa(MD5Coder.getMD5(psw.getBytes()), publicKey);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showToast(AccountLoginActity.this, "数据出错", Toast.LENGTH_LONG);
			return;
		}

		if (!StringUtils.isTrimedEmpty(pswRSA)) {
			Bundle data = new Bundle();
			data.putString("account", account);
			data.putString("password", pswRSA);
			data.putString("loginType", String.valueOf(2));
			new Login.YJXLogin(AccountLoginActity.this, "正在登录...", false).execute(data);
		}
	}

	/**
	 * 用公钥进行RSA加密，结果以十六进制字符串返回
	 */
	private static String rsa(String text, String publicKey) throws Exception {
		byte[] encryptedData = RSACoder.encryptByPublicKey(text.getBytes(), publicKey);
		StringBuilder result = new StringBuilder();
		// Each encrypted byte becomes two lowercase hex digits, high nibble first, so the string
		// is twice the byte count. The masks are needed because b is sign-extended to int: byte -1
		// gives (b >>> 4) & 0xf = 15 and b & 0xf = 15, so "ff", and byte 0x0A gives "0a".
		for (byte b : encryptedData) {
			result.append(Integer.toString((b >>> 4) & 0xf, 16)).append(Integer.toString(b & 0xf, 16));
		}
		return result.toString();
	}

	/**
	 * errorCode defaults to -1 when the intent lacks it. A saved account with a blank password is
	 * dropped entirely. The saved demo account "yjxdemo" is kept in the fields but not displayed,
	 * so typing it by hand brings back the placeholder through the account watcher.
	 */
	private void initData() {
		int errorCode = -1;
		Intent intent = getIntent();
		if (intent != null)
			errorCode = intent.getIntExtra("errorCode", -1);
		LogUtil.i(TAG, "GetConfigTask.onPostExecute", "设置完配置，尝试进行自动登录");
		SharedPreferences sharedPreferences = LoginUserInfo.getPreferences(getApplicationContext());
		oldAccount = sharedPreferences.getString("account", null);
		if (!StringUtils.isTrimedEmpty(oldAccount)) {
			oldPsw = sharedPreferences.getString("password", null);
			if (StringUtils.isTrimedEmpty(oldPsw)) {
				oldAccount = null;
				oldPsw = null;
			} else {
				if (!"yjxdemo".equals(oldAccount)) {
					isChange = true;
					// setText on the account fires its watcher, which matches the saved account
					// and itself writes the placeholder and arms isChange.
					editAccount.setText(oldAccount);
					editPassword.setText("......");
				}
				// Code 108 empties the password field; the password watcher then clears isChange,
				// so a new password must be typed.
				if (errorCode == 108) {
					editPassword.setText("");
				}
			}
		}
	}
}
