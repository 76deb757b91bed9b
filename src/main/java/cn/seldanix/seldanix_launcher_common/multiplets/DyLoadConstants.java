/*
 * Static helpers the launcher shares: two preference files, upgrade detection by version code, the
 * market code from manifest meta-data, launcher error numbering, time stamps and a fatal dialog.
 * checkLauncherUpgraded both tests and records the version, so only its first call after a version
 * change returns true.
 */
package cn.seldanix.seldanix_launcher_common.multiplets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DyLoadConstants {

	private final static String TAG = "DyLoadConstants";

	// the dyload info: props that the loaded core keeps for the launcher
	public final static String DYLOAD_INFO = "dyload_info";
	// the launcher's own info, kept across resets of the dyload info
	public final static String LAUNCHER_INFO = "launcher_info";
	public final static String LAUNCHER_VERSION_CODE = "launcher_version_code";
	// application meta-data that gives the build's market code
	public final static String APP_MARKET = "APP_MARKET";
	// launcher-side failures are shown as LAUNCHER_ERROR_BASE + |code|
	public final static int LAUNCHER_ERROR_BASE = 1000;

	/**
	 * Entries are kept as "name: value" strings in call order for the whole process.
	 */
	private static List<String> mTimeStamps = new ArrayList<String>();

	/*
	 * Keeps a named time stamp in ms; 0 stands for now.
	 */
	public static void appendTimeStampToArray(String name, double timestamp) {
		// elapsedRealtime counts ms since boot, so stamps taken with 0 compare with each other but
		// not with wall-clock times.
		if (timestamp == 0) {
			timestamp = SystemClock.elapsedRealtime();
		}
		mTimeStamps.add(name + ": " + timestamp);
		Log.d(TAG, "time stamp " + name + ": " + timestamp);
	}

	public static boolean checkLauncherUpgraded(Context context) {
		int version_code;
		try {
			version_code = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		SharedPreferences info = context.getSharedPreferences(LAUNCHER_INFO, Context.MODE_PRIVATE);
		// -1 on a fresh install matches no real version code, which is positive, so the first run
		// counts as an upgrade.
		int last_version_code = info.getInt(LAUNCHER_VERSION_CODE, -1);
		if (last_version_code == version_code) {
			return false;
		}
		// commit writes synchronously, so the new code is stored before the caller acts on the
		// upgrade.
		info.edit().putInt(LAUNCHER_VERSION_CODE, version_code).commit();
		return true;
	}

	public static void resetDyLoadInfo(Context context) {
		// Clears every key in the dyload info at once; LAUNCHER_INFO is a separate file and keeps
		// the stored version code.
		context.getSharedPreferences(DYLOAD_INFO, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static String getDyLoadProp(Context context, String key) {
		// null when the key is unset, including right after resetDyLoadInfo.
		return context.getSharedPreferences(DYLOAD_INFO, Context.MODE_PRIVATE).getString(key, null);
	}

	public static int getMarketCode(Context context) {
		try {
			ApplicationInfo app_info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key gives 0, as does an unknown package below.
			return app_info.metaData != null ? app_info.metaData.getInt(
					APP_MARKET, 0) : 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static int getLauncherError(int errcode) {
		// The absolute value lets negative and positive codes share one range: -11 and 11 both
		// give 1011.
		return LAUNCHER_ERROR_BASE + Math.abs(errcode);
	}

	public static void showFatalDialog(final Activity activity, String message,
			String exit) {
		// Not cancelable, so back or an outside touch can't dismiss it; only the button does, and
		// it also finishes the activity.
		new AlertDialog.Builder(activity).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).show();
	}
}
