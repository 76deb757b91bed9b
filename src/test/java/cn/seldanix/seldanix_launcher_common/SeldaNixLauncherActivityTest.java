/*
 * Robolectric tests of the launcher's start: the booter is extracted into the dyload dir once, a
 * changed version code wipes the dyload files and dyload_info, market code 1212 forces another
 * extraction, a pending diff version is linked in, failures show a fatal dialog, and crashes leave
 * dumps. launch starts the launcher activity and runs the main looper until the splash is gone.
 */
package cn.seldanix.seldanix_launcher_common;

import static org.chromium.caster_receiver_apk_test.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import cn.seldanix.apk_launcher_common.R;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.nio.file.Files;

import org.chromium.caster_receiver_apk_test.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixLauncherActivityTest {

  /**
   * A freshly extracted booter begins with this text, so startsWith tells extraction apart from
   * text a test wrote.
   */
  private static final String ASSET = "Stand-in for the booter package";

  private File dyload(String name) {
    return new File(app().getDir("dyload", Context.MODE_PRIVATE), name);
  }

  private File booter() {
    return dyload("dyload-booter.apk");
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  private static void setMarketCode(int code) {
    Bundle meta = new Bundle();
    meta.putInt("APP_MARKET", code);
    // Sets APP_MARKET in the manifest meta-data that getMarketCode reads.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.metaData = meta;
  }

  private static String dialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // null when the latest dialog was dismissed, so a dialog already closed doesn't count.
    return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
  }

  /* Starts the launcher and runs it until the splash is closed. */
  private static Activity launch() throws Exception {
    Activity activity = AndroidHost.startLauncher();
    assertTrue(AndroidHost.idleUntil(() -> activity.findViewById(R.id.splashscreen_rootview) == null));
    return activity;
  }

  @Test
  public void bootExtractsOnceAndTheCoreClosesTheSplash() throws Exception {
    // Only create has run, so the splash can be checked before any later lifecycle step.
    ActivityController<? extends Activity> launcher = AndroidHost.launcher().create();
    Activity activity = launcher.get();
    assertNotNull(activity.findViewById(R.id.splashscreen_rootview));
    launcher.start().postCreate(null).resume().visible();
    assertTrue(AndroidHost.idleUntil(() -> activity.findViewById(R.id.splashscreen_rootview) == null));
    // No dialog at all, not just none showing, means no failure path was taken.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(read(booter()).startsWith(ASSET));
    // The optimized dir is created under dyload alongside the booter.
    assertTrue(dyload("optimized").isDirectory());

    // A second start with the booter present and the version unchanged keeps the file, so
    // extraction isn't repeated.
    write(booter(), "kept");
    launch();
    assertEquals("kept", read(booter()));
  }

  @Test
  public void changedVersionResetsDyloadAndMarket1212ForcesExtraction() throws Exception {
    launch();
    // A file that only a full reset of the dyload dir removes.
    dyload("stale").createNewFile();
    app().getSharedPreferences("dyload_info", Context.MODE_PRIVATE).edit().putString("some_prop", "1").commit();
    // A raised version code makes checkLauncherUpgraded true on the next start.
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .versionCode = 2;
    launch();
    assertFalse(dyload("stale").exists());
    assertTrue(app().getSharedPreferences("dyload_info", Context.MODE_PRIVATE).getAll().isEmpty());
    assertTrue(read(booter()).startsWith(ASSET));

    // Same version and booter present, so only the market code is left to force the copy.
    write(booter(), "old");
    setMarketCode(1212);
    launch();
    assertTrue(read(booter()).startsWith(ASSET));
  }

  @Test
  public void diffUpgradeLinksTheBooterToTheNewVersion() throws Exception {
    launch();
    // Version 7 of the booter and its optimized dex, under the suffixed names the launcher
    // switches to.
    write(dyload("dyload-booter.apk.7"), "v7");
    write(dyload("optimized/dyload-booter.dex.7"), "dex7");
    app().getSharedPreferences("dyload_info", Context.MODE_PRIVATE).edit()
        .putString("qcastcore_new_diff_version", "7").commit();
    launch();
    // The booter becomes a symlink to the versioned file, the old booter is kept as .bak, and the
    // plain dex name reads the versioned dex.
    assertTrue(Files.isSymbolicLink(booter().toPath()));
    assertEquals("v7", read(booter()));
    assertTrue(read(dyload("dyload-booter.apk.bak")).startsWith(ASSET));
    assertEquals("dex7", read(dyload("optimized/dyload-booter.dex")));
  }

  @Test
  public void failuresShowTheFatalDialogWhoseButtonClosesTheLauncher() throws Exception {
    launch();
    // the optimized dir can't be made: a launcher-side failure
    dyload("optimized").delete();
    // A plain file where the dir should be makes creating it fail, shown as 1002,
    // LAUNCHER_ERROR_BASE plus 2.
    dyload("optimized").createNewFile();
    Activity activity = launch();
    assertEquals(app().getString(R.string.fatal_dialog_message) + 1002, dialogMessage());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app().getString(R.string.fatal_dialog_exit),
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog's only button finishes the launcher.
    assertTrue(AndroidHost.idleUntil(activity::isFinishing));

    // the booter can't be written: an extraction failure
    booter().delete();
    // A directory at the booter's path makes FileOutputStream fail; 1011 is LAUNCHER_ERROR_BASE
    // plus 11, the absolute ERROR_EXTRACT_FAILED.
    booter().mkdir();
    // Market 1212 forces the copy, since an existing booter path would otherwise be kept.
    setMarketCode(1212);
    launch();
    assertEquals(app().getString(R.string.fatal_dialog_message) + 1011, dialogMessage());
  }

  @Test
  public void crashDumpsAreOnAndAFailedReporterOnlyWarns() throws Exception {
    launch();
    // Calling the installed default handler directly takes the dump path as a crash would.
    Thread.getDefaultUncaughtExceptionHandler()
        .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    File[] dumps = app().getDir("crash_dumps", Context.MODE_PRIVATE).listFiles();
    assertEquals(1, dumps.length);
    assertTrue(read(dumps[0]).contains("IllegalStateException: boom"));

    DiskIOUtils.deleteFileOrDir(app().getDir("crash_dumps", Context.MODE_PRIVATE).getPath());
    // A plain file at the path getDir uses for crash_dumps makes enableCrashReporter fail, and the
    // launcher goes on with no dialog.
    new File(app().getApplicationInfo().dataDir, "app_crash_dumps").createNewFile();
    launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
