/*
 * A started and bound service that hands its whole lifecycle to one proxy object: created in
 * onCreate, given every start intent, returned as the binder to all clients and torn down in
 * onDestroy. START_STICKY asks the system to recreate it after it is killed, and onStartCommand
 * may then get a null intent.
 */
package org.chromium.service_server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CastLinkerService extends Service {

  private ICastLinkerServiceProxyImpl mProxy = null;

  @Override
  public void onCreate() {
    super.onCreate();
    mProxy = new ICastLinkerServiceProxyImpl(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    mProxy.onStartCommand(intent);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mProxy;
  }

  @Override
  public void onDestroy() {
    mProxy.onTearDown();
    super.onDestroy();
  }
}
