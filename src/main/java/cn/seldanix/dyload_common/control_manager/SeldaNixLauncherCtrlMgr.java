/*
 * Holds one process-wide Processor; requests made before setProcessor, or while it is null, are
 * dropped.
 */
package cn.seldanix.dyload_common.control_manager;

/*
 * The way the loaded core asks the launcher for something: the launcher
 * sets its processor, the core calls the static requests.
 */
public class SeldaNixLauncherCtrlMgr {

	public interface Processor {
		void closeSplashScreen();
	}

	private static Processor mProcessor = null;

	public static void setProcessor(Processor processor) {
		mProcessor = processor;
	}

	/**
	 * Runs on the caller's thread, so the processor must move any UI work onto the UI thread
	 * itself.
	 */
	public static void closeSplashScreen() {
		if (mProcessor != null) {
			mProcessor.closeSplashScreen();
		}
	}
}
