/*
 * Integer error codes held as constants, with one message string that pairs with network error
 * code 2.
 */
package com.belretro.yjxyuecore.utils;

public class BelreTroError {
	public static final int CODE_NETWORK_ERROR=2;
	public static final String MSG_NETWORK_ERROR="网络错误";
	
	//not login
	public static final int CODE_NOT_LOGIN=110;
	
	/**
	 * 登录时使用的错误码
	 */
	public static final int CODE_PSW_ERROR = 108;
	public static final int CODE_USERNAME_NOT_EXIST=104;
	
	/**
	 * 蜜聊
	 */
	public static final int CODE_ALREADY_APPLY=159;
}
