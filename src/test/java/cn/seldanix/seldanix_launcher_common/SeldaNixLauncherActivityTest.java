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
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import cn.seldanix.apk_launcher_common.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.chromium.caster_receiver_apk_test.AndroidHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SeldaNixLauncherActivityTest {

  private static final String ASSET = "Stand-in for the booter package";

  private File dyload() {
    return app().getDir("dyload", 0);
  }

  private File booter() {
    return new File(dyload(), "dyload-booter.apk");
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /* Starts the launcher and runs it until the splash is closed. */
  private Activity launch() throws Exception {
    final Activity activity = AndroidHost.startLauncher();
    assertTrue(AndroidHost.idleUntil(() -> activity.findViewById(R.id.splashscreen_rootview) == null));
    return activity;
  }

  @Test
  public void bootExtractsOnceAndTheCoreClosesTheSplash() throws Exception {
    ActivityController<? extends Activity> launcher = AndroidHost.launcher().create();
    final Activity activity = launcher.get();
    assertNotNull(activity.findViewById(R.id.splashscreen_rootview));
    launcher.start().postCreate(null).resume().visible();
    assertTrue(AndroidHost.idleUntil(() -> activity.findViewById(R.id.splashscreen_rootview) == null));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(read(booter()).startsWith(ASSET));
    assertTrue(new File(dyload(), "optimized").isDirectory());

    Files.write(booter().toPath(), "kept".getBytes(StandardCharsets.UTF_8));
    launch();
    assertEquals("kept", read(booter()));
  }

  @Test
  public void changedVersionResetsDyloadAndMarket1212ForcesExtraction() throws Exception {
    launch();
    File stale = new File(dyload(), "stale");
    stale.createNewFile();
    app().getSharedPreferences("dyload_info", 0).edit().putString("some_prop", "1").commit();
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .versionCode = 2;
    launch();
    assertFalse(stale.exists());
    assertTrue(app().getSharedPreferences("dyload_info", 0).getAll().isEmpty());
    assertTrue(read(booter()).startsWith(ASSET));

    Files.write(booter().toPath(), "old".getBytes(StandardCharsets.UTF_8));
    Bundle meta = new Bundle();
    meta.putInt("APP_MARKET", 1212);
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.metaData = meta;
    launch();
    assertTrue(read(booter()).startsWith(ASSET));
  }

  @Test
  public void diffUpgradeLinksTheBooterToTheNewVersion() throws Exception {
    launch();
    File next = new File(dyload(), "dyload-booter.apk.7");
    Files.write(next.toPath(), "v7".getBytes(StandardCharsets.UTF_8));
    File optimized = new File(dyload(), "optimized/dyload-booter.dex");
    Files.write(new File(optimized.getPath() + ".7").toPath(), "dex7".getBytes(StandardCharsets.UTF_8));
    app().getSharedPreferences("dyload_info", 0).edit()
        .putString("qcastcore_new_diff_version", "7").commit();
    launch();
    assertTrue(Files.isSymbolicLink(booter().toPath()));
    assertEquals(next.getCanonicalPath(), booter().getCanonicalPath());
    assertTrue(read(new File(booter().getPath() + ".bak")).startsWith(ASSET));
    assertEquals("dex7", read(optimized));
  }

  @Test
  public void failuresShowTheFatalDialogWhoseButtonClosesTheLauncher() throws Exception {
    launch();
    // the optimized dir can't be made: a launcher-side failure
    new File(dyload(), "optimized").delete();
    new File(dyload(), "optimized").createNewFile();
    Activity activity = launch();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app().getString(R.string.fatal_dialog_message) + 1002,
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals(app().getString(R.string.fatal_dialog_exit),
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AndroidHost.idleUntil(() -> true);
    assertTrue(activity.isFinishing());

    // the booter can't be written: an extraction failure
    booter().delete();
    booter().mkdir();
    Bundle meta = new Bundle();
    meta.putInt("APP_MARKET", 1212);
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.metaData = meta;
    launch();
    assertEquals(app().getString(R.string.fatal_dialog_message) + 1011,
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
            .getText().toString());
  }

  @Test
  public void crashDumpsAreOnAndAFailedReporterOnlyWarns() throws Exception {
    launch();
    Thread.getDefaultUncaughtExceptionHandler()
        .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    File[] dumps = app().getDir("crash_dumps", 0).listFiles();
    assertEquals(1, dumps.length);
    assertTrue(read(dumps[0]).contains("IllegalStateException: boom"));

    AndroidHost.delete(app().getDir("crash_dumps", 0));
    new File(app().getApplicationInfo().dataDir, "app_crash_dumps").createNewFile();
    launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
