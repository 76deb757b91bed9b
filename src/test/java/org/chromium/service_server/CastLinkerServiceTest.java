package org.chromium.service_server;

import static org.chromium.caster_receiver_apk_test.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.chromium.caster_receiver_apk_test.AndroidHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CastLinkerServiceTest {

  private static final String TAG = "ICastLinkerServiceProxyImpl";
  private static final String LIB = "dex_lib/castlinker_core_1.jar";

  private ServiceController<?> mService;

  @After
  public void removeWhatTheAppWroteUnderData() {
    new File("/data/data/outside.txt").delete();
    AndroidHost.cleanData();
  }

  /* A client binds by the action. */
  private ICastLinkerServiceProxy bind() throws Exception {
    Intent bind = new Intent("seldanix.service.Link_service").setPackage(app().getPackageName());
    mService = AndroidHost.createService(bind);
    return ICastLinkerServiceProxy.Stub.asInterface(mService.get().onBind(bind));
  }

  private static boolean logged(String message) {
    return ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.msg.equals(message));
  }

  private static void upload(ICastLinkerServiceProxy proxy, String path, byte[] data) throws Exception {
    String token = proxy.openRemoteFile(path);
    proxy.transFileData(token, data, 0, 3);
    proxy.transFileData(token, data, 3, data.length - 3);
    proxy.closeRemoteFile(token);
  }

  @Test
  public void bootStartsTheServiceOnlyWhenBootupIsOn() throws Exception {
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app()).getNextStartedService());

    app().getSharedPreferences("service_auto_bootup", Context.MODE_PRIVATE).edit().putBoolean("bootup", true).commit();
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals("DeviceBootup", started.getStringExtra("MessageType"));
    assertEquals(CastLinkerService.class.getName(),
        app().getPackageManager().resolveService(started, 0).serviceInfo.name);
  }

  @Test
  public void boundClientGetsTheProxyAndStartCommandsReachIt() throws Exception {
    ICastLinkerServiceProxy proxy = bind();
    assertTrue(proxy instanceof ICastLinkerServiceProxyImpl);
    mService.withIntent(new Intent().putExtra("MessageType", "DeviceBootup")).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    // DeviceBootup with no library loaded asks for a load; here it can't load
    assertTrue(logged("Class error"));
    mService.destroy();
  }

  @Test
  public void coreLibraryIsNotLoadedHereAndAutoLoadRunsAfterTenSeconds() throws Exception {
    ICastLinkerServiceProxy proxy = bind();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
    assertFalse(logged("Do auto LoadLibrary"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(logged("Do auto LoadLibrary"));
    assertTrue(logged("Class error"));
    assertNull(proxy.getICastLinkerService());
    assertFalse(proxy.isDynamicLibraryLoaded());
  }

  @Test
  public void remoteFilesAreWrittenAndReadBackInPieces() throws Exception {
    ICastLinkerServiceProxy proxy = bind();
    byte[] data = "remote file data".getBytes("UTF-8");
    upload(proxy, "files/a.txt", data);
    assertArrayEquals(data, Files.readAllBytes(new File(AndroidHost.dataDataDir(), "files/a.txt").toPath()));

    String token = proxy.openRemoteFile("files/a.txt");
    byte[] read = new byte[20];
    assertEquals(10, proxy.readFileData(token, read, 0, 10));
    assertEquals(data.length - 10, proxy.readFileData(token, read, 10, 10));
    assertEquals(-1, proxy.readFileData(token, read, 0, 10));
    proxy.closeRemoteFile(token);
    assertArrayEquals(data, Arrays.copyOf(read, data.length));

    assertEquals(-1, proxy.readFileData("unknown", read, 0, 10));
    upload(proxy, "../outside.txt", data);
    assertFalse(new File("/data/data/outside.txt").exists());
    assertEquals(-1, proxy.readFileData(proxy.openRemoteFile("../outside.txt"), read, 0, 10));
  }

  @Test
  public void swapDexFileTakesTheNewLibraryOnlyWhenItsMd5Matches() throws Exception {
    ICastLinkerServiceProxy proxy = bind();
    File lib = new File(AndroidHost.dataDataDir(), LIB);
    upload(proxy, LIB, "old library".getBytes("UTF-8"));
    upload(proxy, LIB + "_new", "new library".getBytes("UTF-8"));

    proxy.swapDexFile("0123456789abcdef0123456789abcdef");
    assertEquals("old library", new String(Files.readAllBytes(lib.toPath()), "UTF-8"));

    // md5 of "new library"
    proxy.swapDexFile("878d18a4b2f46ebdba6924d01e508474");
    assertEquals("new library", new String(Files.readAllBytes(lib.toPath()), "UTF-8"));
    assertFalse(new File(lib.getPath() + "_new").exists());
    JSONObject info = new JSONObject(proxy.getDynamicLibraryFileInfo());
    assertEquals(lib.getPath(), info.getString("path"));
    assertTrue(info.getBoolean("exists"));
    assertEquals(11, info.getLong("size"));
    assertEquals("878d18a4b2f46ebdba6924d01e508474", info.getString("md5"));
  }
}
