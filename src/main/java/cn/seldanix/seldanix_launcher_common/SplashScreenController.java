/*
 * Owns one splash view laid over an activity's content: showSplashScreen inflates and adds it
 * once, setProgress updates its text and clip bar, and closeSplashScreen removes it from its
 * parent. Every call touches views, so each must run on the UI thread.
 */
package cn.seldanix.seldanix_launcher_common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.apk_launcher_common.R;

public class SplashScreenController {

	private static SplashScreenController mInstance = null;

	private Activity mActivity;
	private View mSplashView = null;

	private SplashScreenController(Activity activity) {
		mActivity = activity;
	}

	public static SplashScreenController getInstance(Activity activity) {
		// One controller per activity: asking with a different activity replaces the shared
		// instance, and the old controller's splash can no longer be reached through getInstance.
		if (mInstance == null || mInstance.mActivity != activity) {
			mInstance = new SplashScreenController(activity);
		}
		return mInstance;
	}

	public void showSplashScreen() {
		// A second show adds no second overlay.
		if (mSplashView == null) {
			mSplashView = mActivity.getLayoutInflater().inflate(
					R.layout.splash_screen, null);
			mActivity.addContentView(mSplashView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setProgress(int percent) {
		// percent 0 to 100 becomes image level 0 to 10000; 42 gives the text "42%" and level 4200.
		if (mSplashView != null) {
			((TextView) mSplashView.findViewById(R.id.progress_precent))
					.setText(percent + "%");
			// a clip drawable shows level / 10000 of its width
			((ImageView) mSplashView.findViewById(R.id.progress_bar_clip))
					.setImageLevel(percent * 100);
		}
	}

	public void closeSplashScreen() {
		if (mSplashView != null) {
			((ViewGroup) mSplashView.getParent()).removeView(mSplashView);
			// Clearing the field lets a later show inflate a fresh view and makes repeated closes
			// do nothing.
			mSplashView = null;
		}
	}
}
