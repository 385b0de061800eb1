/*
 * Opens the private "elderInfo" preferences file, where AppContext reads the stored elder id,
 * platform, token, cursor and child list.
 */
package com.belretro.yjxyuetv;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginUserInfo {
	/**
	 * 获取SharePreference对象
	 * @param c
	 * @return
	 */
	public static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences("elderInfo",
					Context.MODE_PRIVATE);
	}
}
