/*
 * A single Robolectric run that walks through the app's start and prints each outcome instead of
 * asserting it. The launcher is started and its splash or fatal dialog reported; a boot broadcast
 * goes out with the bootup preference set, and the service it starts is bound for two proxy calls;
 * then a network fix with a geocoder address is located. Each step waits through
 * AndroidHost.idleUntil, and cleanData removes the /data files at the end.
 */
package org.chromium.caster_receiver_apk_test;

import static org.chromium.caster_receiver_apk_test.AndroidHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import cn.seldanix.apk_launcher_common.R;
import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.baidulocation.HostGeocoder;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * The start: plays Android's part and prints what the app does. It asserts
 * nothing; the README's start command runs it (mvn -q test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    // the launcher icon
    final Activity launcher = AndroidHost.startLauncher();
    // The wait result isn't checked; the printout reports whatever state the wait ended in, after
    // at most 10 s.
    AndroidHost.idleUntil(() -> launcher.findViewById(R.id.splashscreen_rootview) == null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A showing dialog is reported first; its message text is printed whole.
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Launcher: dialog: "
          + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    } else if (launcher.findViewById(R.id.splashscreen_rootview) == null) {
      System.out.println("Launcher: splash closed, core booted from "
          + launcher.getDir("dyload", Context.MODE_PRIVATE) + "/dyload-booter.apk");
    } else {
      System.out.println("Launcher: splash still shown");
    }

    // the device boots with the service's bootup preference on
    app().getSharedPreferences("service_auto_bootup", Context.MODE_PRIVATE).edit().putBoolean("bootup", true).commit();
    // getNextStartedService then gives the first service started since, so null means the boot
    // broadcast started none.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // A condition that is true at once runs the main looper just once, letting the broadcast be
    // delivered.
    AndroidHost.idleUntil(() -> true);
    Intent started = shadowOf(app()).getNextStartedService();
    if (started == null) {
      System.out.println("Service: not started on boot");
    } else {
      // The intent handed to onBind, carrying an action and this package.
      Intent bind = new Intent("seldanix.service.Link_service").setPackage(app().getPackageName());
      ICastLinkerServiceProxy proxy = ICastLinkerServiceProxy.Stub.asInterface(
          AndroidHost.createService(started).startCommand(0, 1).get().onBind(bind));
      System.out.println("Service: getDynamicLibraryFileInfo() = " + proxy.getDynamicLibraryFileInfo());
      System.out.println("Service: isDynamicLibraryLoaded() = " + proxy.isDynamicLibraryLoaded());
    }

    // the host has a network fix and its address
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(31.2304);
    fix.setLongitude(121.4737);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    Address address = new Address(Locale.CHINA);
    address.setAdminArea("Shanghai");
    address.setLocality("Shanghai");
    address.setSubLocality("Huangpu");
    address.setThoroughfare("Nanjing East Road");
    address.setSubThoroughfare("1");
    // HostGeocoder returns this address for any coordinates.
    address.setAddressLine(0, "1 Nanjing East Road, Huangpu, Shanghai");
    HostGeocoder.addresses.add(address);
    final AtomicReference<String> location = new AtomicReference<String>();
    // The callback stores the JSON string, and the wait below ends when it is set or after 10 s.
    BaiduLoc.getInstance(app()).startLocating_Java(location::set);
    AndroidHost.idleUntil(() -> location.get() != null);
    System.out.println("Location: " + location.get());
    // Removes what the run wrote under /data, so a later run starts clean.
    AndroidHost.cleanData();
  }
}
