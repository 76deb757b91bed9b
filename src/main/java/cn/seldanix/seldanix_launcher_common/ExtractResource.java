/*
 * Copies the booter asset into the app's private dyload dir on a worker thread and reports back
 * through a Listener, always on the main thread. doAsync shows the splash first, skips the copy
 * when the booter exists and force is false, and posts progress percentages to the splash while
 * copying. A failed copy deletes the partial file and reports a launcher error; a file that can't
 * be made world-readable only warns, and onComplete still follows.
 */
package cn.seldanix.seldanix_launcher_common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.seldanix_launcher_common.multiplets.DyLoadConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Extracts the booter package from the assets into the dyload dir, off the
 * main thread, showing the progress on the splash screen.
 */
public class ExtractResource {

	private final static String TAG = "ExtractResource";

	public final static String BOOTER_APK_NAME = "dyload-booter.apk";

	/**
	 * Negative, so getLauncherError turns it into 1011 for display.
	 */
	public final static int ERROR_EXTRACT_FAILED = -11;
	public final static int WARNING_NOT_WORLD_READABLE = 1;

	public interface Listener {
		void onComplete(String dir, String fileName);

		void onWarning(int warncode);

		void onError(int errcode);
	}

	public static void doAsync(final Activity activity, final boolean force,
			final Listener listener) {
		// Bound to the main looper, so every listener and splash call posted from the worker runs
		// on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		final SplashScreenController splash = SplashScreenController
				.getInstance(activity);
		splash.showSplashScreen();
		// getDir creates the dir if it is missing, so the worker can write into it straight away.
		final String dyload_dir = activity.getDir("dyload", Context.MODE_PRIVATE).getAbsolutePath();
		final File booter = new File(dyload_dir, BOOTER_APK_NAME);
		new Thread(new Runnable() {
			public void run() {
				if (force || !booter.exists()) {
					Log.i(TAG, "extract " + BOOTER_APK_NAME + " to " + dyload_dir);
					try {
						extract(activity, booter, handler, splash);
					} catch (Exception e) {
						Log.e(TAG, "extract " + BOOTER_APK_NAME + " failed", e);
						// The partly written booter is removed so a later start doesn't find it
						// and skip extraction.
						DiskIOUtils.deleteFileOrDir(booter.getPath());
						handler.post(new Runnable() {
							public void run() {
								listener.onError(DyLoadConstants
										.getLauncherError(ERROR_EXTRACT_FAILED));
							}
						});
						// Returning here skips onComplete, so the listener gets exactly one of
						// onError or onComplete.
						return;
					}
					// setReadable with ownerOnly false grants read to all users, not just the
					// app's own.
					if (!booter.setReadable(true, false)) {
						handler.post(new Runnable() {
							public void run() {
								listener.onWarning(WARNING_NOT_WORLD_READABLE);
							}
						});
					}
				}
				handler.post(new Runnable() {
					public void run() {
						listener.onComplete(dyload_dir, BOOTER_APK_NAME);
					}
				});
			}
		}).start();
	}

	private static void extract(Activity activity, File booter,
			Handler handler, final SplashScreenController splash)
			throws Exception {
		try (InputStream in = activity.getAssets().open(BOOTER_APK_NAME);
				OutputStream out = new FileOutputStream(booter)) {
			// available() only estimates the asset's length; the floor of 1 keeps the division
			// below from failing on zero, and Math.min caps the percent at 100 when the estimate
			// is low. Example: total 200000, after the first 65536 bytes done*100/total gives 32.
			long total = Math.max(in.available(), 1);
			long done = 0;
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				done += count;
				final int percent = (int) Math.min(100, done * 100 / total);
				// One post per 64 KB chunk; percent is a final local because the Runnable runs
				// later on the main thread.
				handler.post(new Runnable() {
					public void run() {
						splash.setProgress(percent);
					}
				});
			}
		}
	}
}
