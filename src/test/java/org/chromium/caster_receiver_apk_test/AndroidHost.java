/*
 * Test-side host for the Robolectric runs: gives the application, runs the main looper with a time
 * limit, builds the launcher activity and services from the manifest as the system would, and
 * removes what the app wrote to the absolute /data folder. Classes come from manifest resolution,
 * not from names in the tests, so the tests follow whatever the manifest declares.
 */
package org.chromium.caster_receiver_apk_test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/* Plays Android's part for the tests and the start: starts what Android starts. */
public class AndroidHost {

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /* Runs the main looper until done, or 10 s have passed; gives done. */
  public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
    // Work posted from background threads, such as extraction, reaches the main looper over time,
    // so it is polled every 5 ms instead of idled once.
    long end = System.currentTimeMillis() + 10000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checked again after the loop, so a condition that turned true at the deadline still counts.
    return done.getAsBoolean();
  }

  /* The activity that the app's launcher icon starts, not yet created. */
  public static ActivityController<? extends Activity> launcher() throws Exception {
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    // The launch intent's component gives the class name; asSubclass fails at once if it isn't an
    // Activity.
    Class<? extends Activity> activity =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(activity, launch);
  }

  /* Starts the app as its launcher icon does. */
  public static Activity startLauncher() throws Exception {
    // setup runs create, start, postCreate, resume and visible in that order.
    return launcher().setup().get();
  }

  /* Creates the service that the intent names, as startService and bindService do. */
  public static ServiceController<? extends Service> createService(Intent intent) throws Exception {
    // resolveService matches the intent against the manifest's service filters; flags 0 asks for
    // no extra info.
    String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
  }

  /* The app's folder under the absolute /data/data path that its code names. */
  public static File dataDataDir() {
    // An absolute path on the machine running the tests, because code such as LocalDexLibInfo
    // builds /data/data paths itself.
    return new File("/data/data/" + app().getPackageName());
  }

  /* Removes what the app wrote under /data, and the folders there if they are left empty. */
  public static void cleanData() {
    DiskIOUtils.deleteFileOrDir(dataDataDir().getPath());
    // Deepest first; File.delete fails on a non-empty dir, so a folder that still holds anything
    // else stays.
    for (String dir : new String[] {"/data/data", "/data/local/tmp", "/data/local", "/data"}) {
      new File(dir).delete();
    }
  }
}
