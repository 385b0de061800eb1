/*
 * Subclasses BaseAppManager without adding or overriding any member.
 */
package com.belretro.yjxyuecore;

import com.belretro.androidcore.BaseAppManager;

public class AppManager extends BaseAppManager {
}
