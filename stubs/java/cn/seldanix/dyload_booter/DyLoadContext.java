/*
 * Stand-in for the booter package's DyLoadContext (outside code that the
 * launcher loads from dyload-booter.apk; here on the class path, where the
 * launcher's DexClassLoader finds it through its parent): the context that
 * the launcher hands the booter, built on the launcher's own.
 */
package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

public class DyLoadContext extends ContextWrapper {

	public DyLoadContext(Context base, AssetManager assets, Resources res,
			PackageInfo package_info) {
		super(base);
	}
}
