/*
 * Serves the core's requests on the launcher side: closing the splash is moved onto the UI thread
 * of the current launcher activity, and dropped when no launcher activity exists.
 */
package cn.seldanix.seldanix_launcher_common;

import android.app.Activity;

import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

public class SeldaNixLauncherCtrlMgrProcessor implements
		SeldaNixLauncherCtrlMgr.Processor {

	public void closeSplashScreen() {
		final Activity activity = SeldaNixLauncherActivity.getLauncherActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				SplashScreenController.getInstance(activity).closeSplashScreen();
			}
		});
	}
}
