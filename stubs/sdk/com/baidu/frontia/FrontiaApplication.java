/*
 * Stand-in for the Baidu Frontia SDK start-up call, written for this project from its caller.
 * The push stand-in (PushManager) works from the context given to startWork, so there is
 * nothing to set up here.
 */
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {

	public static void initFrontiaApplication(Context context) {
		// nothing to set up
	}
}
