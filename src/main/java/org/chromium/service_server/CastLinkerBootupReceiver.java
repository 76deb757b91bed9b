/*
 * On any broadcast, starts this app's link service with a "DeviceBootup" message, but only when
 * the "bootup" flag in the "service_auto_bootup" preferences is set; the flag defaults to off.
 */
package org.chromium.service_server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CastLinkerBootupReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences service_preference = context.getSharedPreferences(
        "service_auto_bootup", Context.MODE_WORLD_READABLE);
    boolean is_service_boot_on = service_preference.getBoolean("bootup", false);
    if (is_service_boot_on) {
      Intent service_intent = new Intent("seldanix.service.Link_service");
      // Setting the package makes the action resolve only to this app's own service.
      service_intent.setPackage(context.getPackageName());
      service_intent.putExtra("MessageType",
                              "DeviceBootup");
      context.startService(service_intent);
    }
  }
}
