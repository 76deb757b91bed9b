/*
 * Installs one process-wide uncaught-exception handler that writes a plain-text stack dump before
 * passing the exception on. enableCrashReporter installs the handler only on its first success;
 * later calls just repoint mDumpDir, which the handler reads at crash time.
 */
package cn.seldanix.seldanix_launcher_common.multiplets;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;

public class Breakpad {

	private final static String TAG = "Breakpad";

	/**
	 * null until the first successful enable, so it also tells whether the handler is installed.
	 */
	private static File mDumpDir = null;

	/*
	 * Turns crash dumps on for the process: an uncaught exception is written
	 * to a dump file in the app's "crash_dumps" dir, then the previous
	 * handler runs.
	 */
	public static synchronized boolean enableCrashReporter(Context context) {
		File dump_dir = context.getDir("crash_dumps", Context.MODE_PRIVATE);
		// getDir gives back a path that is a plain file or not writable as is; then the call
		// returns false and installs nothing.
		if (!dump_dir.isDirectory() || !dump_dir.canWrite()) {
			return false;
		}
		if (mDumpDir == null) {
			installHandler();
		}
		mDumpDir = dump_dir;
		return true;
	}

	private static void installHandler() {
		final Thread.UncaughtExceptionHandler previous = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				// Each crash gets its own file named by the current time in ms, as in
				// crash-<ms>.dmp.
				File dump = new File(mDumpDir, "crash-"
						+ System.currentTimeMillis() + ".dmp");
				try {
					PrintWriter writer = new PrintWriter(dump, "UTF-8");
					writer.println("thread: " + thread.getName());
					ex.printStackTrace(writer);
					writer.close();
				} catch (Exception e) {
					Log.e(TAG, "write crash dump failed", e);
				}
				// Chaining keeps whatever the earlier default handler did, so the dump is added to
				// that behaviour rather than replacing it.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
