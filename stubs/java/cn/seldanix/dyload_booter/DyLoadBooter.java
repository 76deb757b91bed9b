/*
 * Stand-in for the booter package's DyLoadBooter (outside code that the
 * launcher loads from dyload-booter.apk; here on the class path, where the
 * launcher's DexClassLoader finds it through its parent). It boots no core:
 * it does what a booted core does first, asking the launcher through
 * SeldaNixLauncherCtrlMgr to close the splash screen, and returns 0.
 */
package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Context;

import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

public class DyLoadBooter {

	public DyLoadBooter(Activity activity, Context context) {
	}

	public int bootSeldaNixCore() {
		SeldaNixLauncherCtrlMgr.closeSplashScreen();
		return 0;
	}
}
