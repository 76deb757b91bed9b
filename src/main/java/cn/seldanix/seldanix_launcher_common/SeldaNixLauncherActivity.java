/*
 * Prepares a private "dyload" directory, extracts the booter APK asynchronously, then loads it
 * with a DexClassLoader and hands control to the code inside. onCreate enables crash reporting and
 * registers a control processor. It wipes the directory and stored info when the launcher was
 * upgraded or the booter's resolved file is missing, then starts ExtractResource. On completion
 * the extraction listener calls startSeldaNixDyLoadBooter. That method prepares subdirectories and
 * swaps in a pending diff-upgraded booter. It builds assets, resources and package info for the
 * APK, constructs DyLoadContext and DyLoadBooter reflectively, and calls bootSeldaNixCore. Every
 * failure ends in showFatalDialog.
 */
package cn.seldanix.seldanix_launcher_common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.seldanix.apk_launcher_common.R;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.seldanix_launcher_common.multiplets.Breakpad;
import cn.seldanix.seldanix_launcher_common.multiplets.DyLoadConstants;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SeldaNixLauncherActivity extends Activity {

	private final static String TAG = "SeldaNixLauncherActivity";

	/**
	 * Set in onCreate before extraction begins, so it is available once booting runs; it holds the
	 * most recently created launcher.
	 */
	private static Activity mLauncherActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enabled first so later failures can be reported; a failure here only logs a warning and
		// startup continues.
		boolean breakpad_ret = Breakpad.enableCrashReporter(this);
		if (!breakpad_ret) {
			Log.w(TAG, "Enable breakpad is failed.");
		}
		
		setContentView(R.layout.activity_main);

		DyLoadConstants.appendTimeStampToArray(
				"SeldaNixLauncherActivity::onCreate()", 0);
		
		SeldaNixLauncherCtrlMgr.setProcessor(new SeldaNixLauncherCtrlMgrProcessor());
		
		/*
		 * check if seldanix-core is upgraded
		 */
		String dylib_path = this.getDir("dyload", Context.MODE_PRIVATE).getAbsolutePath();
		String absname = dylib_path + "/dyload-booter.apk";
		String realpath = null;
		try {
			// getCanonicalPath resolves symlinks, so the check below tests the file the booter
			// path points to rather than the link itself; an IOException leaves realpath null.
			realpath = new File(absname).getCanonicalPath();
		} catch (IOException e) {
		}
		boolean upgraded = DyLoadConstants.checkLauncherUpgraded(this);
		Log.i(TAG, "SeldaNixLauncherActivity.onCreate() upgraded: " + upgraded);
		// The reset runs before ExtractResource starts, so extraction works against an emptied
		// directory and cleared stored info.
		if (upgraded || !DiskIOUtils.isFileExist(realpath)) {
			/*
			 * reset dyload directory
			 */
			Log.w(TAG,
					"SeldaNixLauncherActivity.onCreate() dyload-booter.apk is upgraded or not found, reset all.");
			String dyload_dir = this.getDir("dyload", Context.MODE_PRIVATE).getAbsolutePath();
			Log.i(TAG, "SeldaNixLauncherActivity.onCreate() clear dyload dir: "
					+ dyload_dir);
			DiskIOUtils.deleteFileOrDir(dyload_dir);
			DyLoadConstants.resetDyLoadInfo(this);
		}		

		mLauncherActivity = this;

		boolean force_extract = false;
		int appmarket = DyLoadConstants.getMarketCode(this);
		// Only market code 1212 sets force_extract; every other code leaves it false.
		if (appmarket == 1212) {
			force_extract = true;
		}
		
		// Extraction is asynchronous; onCreate carries on, and booting happens later through
		// mExtractResourceListener.
		ExtractResource.doAsync(this, force_extract, mExtractResourceListener);

		// debug information
		try {
			PackageInfo pkginfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			Log.d(TAG, "Launcher real vername = " + pkginfo.versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		DisplayMetrics disMetrics = getResources().getDisplayMetrics();
        int dpi = disMetrics.densityDpi;
        Log.w(TAG, "************* dpi = " + dpi);
	}

	
	@Override
	public void onDestroy() {
		SplashScreenController.getInstance(this).closeSplashScreen();
		super.onDestroy();
	}

	public static Activity getLauncherActivity() {
		return mLauncherActivity;
	}

	/**
	 * Completion supplies the directory and file name of the booter APK; warnings are only logged,
	 * and errors show the fatal dialog with the given code.
	 */
	private ExtractResource.Listener mExtractResourceListener = new ExtractResource.Listener() {
		public void onComplete(String path, String filename) {
			startSeldaNixDyLoadBooter(path, filename);
		}

		public void onWarning(int warncode) {
			Log.w(TAG, "ExtractResource Warning: warning code: " + warncode);
		}

		public void onError(int errcode) {
			showFatalDialog(errcode);
		}
	};

	private void startSeldaNixDyLoadBooter(String dyload_path, String booter_apkname) {
		String dyload_dir = this.getDir("dyload", Context.MODE_PRIVATE).getAbsolutePath();
		String dyload_optdir = dyload_dir + "/" + "optimized";
		String dyload_solibdir = dyload_dir + "/" + "shared-libraries";
		// A failure while preparing directories maps to getLauncherError(-2) and returns before
		// anything is loaded.
		try {
			DiskIOUtils.createDir(dyload_optdir);
			DiskIOUtils.createDir(dyload_solibdir);
			DiskIOUtils.chmod(dyload_dir, 0755);
			DiskIOUtils.chmod(dyload_optdir, 0755);
			DiskIOUtils.chmod(dyload_optdir, 0755);

		} catch (Exception e) {
			e.printStackTrace();
			int errcode = DyLoadConstants
					.getLauncherError(-2);
			showFatalDialog(errcode);
			return;
		}
		String booter_apkpath = dyload_path + "/" + booter_apkname;
		// Runs before the DexClassLoader is created, so the loader opens the upgraded APK and
		// finds its renamed dex.
		checkAndReplaceDiffUpgradedPackages(booter_apkname, dyload_path,
				dyload_optdir);
		try {
			// "optimized" receives the dex output, and the parent is this activity's class loader,
			// so classes not in the APK resolve from the launcher.
			DexClassLoader loader = new DexClassLoader(booter_apkpath,
					dyload_optdir, null, this.getClassLoader());
			Class<?> ctx_class = loader
					.loadClass("cn.seldanix.dyload_booter.DyLoadContext");
			Constructor<?> ctx_constructor = ctx_class.getConstructor(
					Context.class, AssetManager.class, Resources.class,
					PackageInfo.class);
			AssetManager asset_mgr = createAssetManager(booter_apkpath);
			Resources res = createResources(this, asset_mgr);
			PackageInfo pkg_info = getPackageInfo(this, booter_apkpath);
			// DyLoadContext receives the APK's own assets, resources and package info, not the
			// launcher's.
			Object ctx_instance = ctx_constructor.newInstance(this, asset_mgr,
					res, pkg_info);
			Class<?> dyload_class = loader
					.loadClass("cn.seldanix.dyload_booter.DyLoadBooter");
			Constructor<?> dyload_constructor = dyload_class.getConstructor(
					Activity.class, Context.class);
			Object dyload_instance = dyload_constructor.newInstance(this,
					ctx_instance);
			// getDeclaredMethod with setAccessible lets a non-public bootSeldaNixCore be called; a
			// result of 0 counts as success, and any other value is shown as the error code.
			Method boot_func = dyload_class.getDeclaredMethod("bootSeldaNixCore");
			boot_func.setAccessible(true);
			int ret = (Integer) boot_func.invoke(dyload_instance);
			if (ret != 0) {
				showFatalDialog(ret);
			}
		} catch (Exception e) {
			// Any loading or reflection exception, including a null unboxed result, maps to
			// getLauncherError(-21).
			e.printStackTrace();
			int errcode = DyLoadConstants
					.getLauncherError(-21);
			showFatalDialog(errcode);
		}
	}

	private PackageInfo getPackageInfo(Context context, String apkpath) {
		PackageManager pm = context.getPackageManager();
		// Reads activities, services and meta-data from the archive itself, without the APK being
		// installed.
		int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES  
	            | PackageManager.GET_META_DATA;
		return pm.getPackageArchiveInfo(apkpath, flags);
	}

	private AssetManager createAssetManager(String apkpath) {
		AssetManager manager = null;
		try {
			// Created reflectively and pointed at the APK through addAssetPath; on any failure
			// null is returned and passed straight to createResources.
			manager = AssetManager.class.newInstance();
			Method addAssetPath = manager.getClass().getMethod("addAssetPath",
					String.class);
			addAssetPath.invoke(manager, apkpath);
		} catch (Exception e) {
			e.printStackTrace();
			manager = null;
		}
		return manager;
	}

	private Resources createResources(Context context, AssetManager asset_mgr) {
		Resources superRes = context.getResources();
		// Reuses the launcher's display metrics and configuration, so the APK's resources resolve
		// for the same screen and locale.
		return new Resources(asset_mgr,
				superRes.getDisplayMetrics(), superRes.getConfiguration());
	}

	/**
	 * With property value 5, dyload-booter.apk.5 (if present) becomes the symlink target of
	 * dyload-booter.apk, and optimized/dyload-booter.dex.5 is renamed to dyload-booter.dex to
	 * match it.
	 */
	private void checkAndReplaceDiffUpgradedPackages(String apkname,
			String apkdir, String optdir) {
		String newdiff_version = DyLoadConstants
				.getDyLoadProp(
						this,
						"qcastcore_new_diff_version");
		
		if (newdiff_version != null) {
			String booter_apkpath = apkdir + "/" + apkname;
			String booter_newapkpath = booter_apkpath + "." + newdiff_version;
			boolean newdiff_exists = DiskIOUtils.isFileExist(booter_newapkpath);
			if (newdiff_exists) {
				String booter_realpath = null;
				try {
					booter_realpath = new File(booter_apkpath)
							.getCanonicalPath();
					// Already resolving to the new version means nothing is left to do.
					if (booter_realpath.equals(booter_newapkpath)) {
						return;
					} else {
						Log.i(TAG, "has new package " + booter_newapkpath
								+ ", replace it");
						// Only a target inside apkdir is kept as .bak; a target elsewhere is left
						// in place and just unlinked below.
						if (booter_realpath.startsWith(apkdir)) {
							DiskIOUtils.renameFile(booter_realpath,
									booter_apkpath + ".bak");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached even if resolving the path threw; the old link or file is removed and
				// replaced by a symlink to the new version.
				DiskIOUtils.deleteFileOrDir(booter_apkpath);
				DiskIOUtils.createSymlink(booter_newapkpath, booter_apkpath);
				String base_name = apkname.substring(0,
						apkname.lastIndexOf('.'));
				String opt_absname = optdir + "/" + base_name + ".dex";
				if (DiskIOUtils.isFileExist(opt_absname + "."
						+ newdiff_version))
					DiskIOUtils.renameFile(opt_absname + "." + newdiff_version,
							opt_absname);
			}
		}
	}

	/**
	 * The splash screen is closed before the dialog is shown, and the message is the localized
	 * text followed by the numeric code.
	 */
	private void showFatalDialog(int errcode) {
		SplashScreenController.getInstance(this).closeSplashScreen();
		DyLoadConstants.showFatalDialog(this,
				getString(R.string.fatal_dialog_message) + errcode,
				getString(R.string.fatal_dialog_exit));
	}
}
