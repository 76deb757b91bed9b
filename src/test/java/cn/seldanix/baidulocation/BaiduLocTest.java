/*
 * Robolectric tests of the locator: each test starts from a fresh singleton and an empty geocoder
 * list, then feeds in a network fix, a fake location file, or a local IP-location server reached
 * through the http proxy properties. The JSON handed to callbacks is checked for city, province,
 * coordinates, errorCode and ipStatus. locate runs the main looper until the callback fires.
 */
package cn.seldanix.baidulocation;

import static org.chromium.caster_receiver_apk_test.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.caster_receiver_apk_test.AndroidHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class BaiduLocTest {

  /**
   * When this file exists its content is handed back as the location; cleanUp deletes it so it
   * can't reach other tests.
   */
  private static final File FAKE = new File("/data/local/tmp/fake_location.json");

  private IpLocationServer mServer = null;

  @Before
  public void freshLocator() {
    // Dropping the static instance discards any cached result, which a later locate call would
    // otherwise get straight back.
    BaiduLoc.mInstance = null;
    HostGeocoder.addresses.clear();
  }

  @After
  public void cleanUp() {
    if (mServer != null) {
      mServer.stop();
      // Clearing the proxy properties after stopping the server keeps later HTTP in the same JVM
      // from going to a closed port.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    FAKE.delete();
    // Removes what the tests wrote under the app's /data/data folder.
    AndroidHost.cleanData();
  }

  private static void setNetworkFix(String city) {
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(30.25);
    fix.setLongitude(120.17);
    // Only the last known network location is set; HostGeocoder gives the address the city is read
    // from.
    shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    Address address = new Address(Locale.CHINA);
    address.setAdminArea("Zhejiang");
    address.setLocality(city);
    HostGeocoder.addresses.add(address);
  }

  private void serveIpLocations(Map<String, IpLocationServer.Place> places) throws Exception {
    mServer = new IpLocationServer(places);
    // HttpCommunication connects through the JVM's proxy settings, so pointing them at the local
    // server answers the IP lookup without the network.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
  }

  private static JSONObject locate() throws Exception {
    AtomicReference<String> json = new AtomicReference<String>();
    // The callback gets the JSON string, and the method reference stores it for the wait below.
    BaiduLoc.getInstance(app()).startLocating_Java(json::set);
    assertTrue(AndroidHost.idleUntil(() -> json.get() != null));
    return new JSONObject(json.get());
  }

  @Test
  public void networkFixGoesToEveryWaitingCallbackAndGivesTheCity() throws Exception {
    setNetworkFix("Hangzhou");
    BaiduLoc loc = BaiduLoc.getInstance(app());
    assertNull(loc.getCity());
    AtomicReference<String> first = new AtomicReference<String>();
    AtomicReference<String> second = new AtomicReference<String>();
    loc.startLocating_Java(first::set);
    // Both calls come before the main looper runs, so both are waiting when the fix arrives and
    // get the same string.
    loc.startLocating_Java(second::set);
    assertTrue(AndroidHost.idleUntil(() -> first.get() != null && second.get() != null));
    JSONObject json = new JSONObject(first.get());
    // A network fix is reported with errorCode 161; the longitude key is spelled "Longitude" with
    // a capital L.
    assertEquals(161, json.getInt("errorCode"));
    assertEquals("Hangzhou", json.getString("city"));
    assertEquals(30.25, json.getDouble("latitude"), 1e-9);
    assertEquals(120.17, json.getDouble("Longitude"), 1e-9);
    assertEquals(first.get(), second.get());
    // getCity returns null before the first result and the resolved city afterwards.
    assertEquals("Hangzhou", loc.getCity());

    AtomicReference<String> later = new AtomicReference<String>();
    // With a result cached, a new callback is answered at once, with no looper run, and gets the
    // same JSON.
    loc.startLocating_Java(later::set);
    assertEquals(first.get(), later.get());
  }

  @Test
  public void fakeLocationFileIsHandedBack() throws Exception {
    FAKE.getParentFile().mkdirs();
    Files.write(FAKE.toPath(), "{\"city\": \"Suzhou\"}".getBytes("UTF-8"));
    AtomicReference<String> json = new AtomicReference<String>();
    // Read with no idle in between, so the file's content is handed over synchronously.
    BaiduLoc.getInstance(app()).startLocating_Java(json::set);
    assertEquals("Suzhou", new JSONObject(json.get()).getString("city"));
  }

  @Test
  public void withNoFixTheIpLocationIsAskedAndAnUnknownCallerGetsTheErrorCode() throws Exception {
    Map<String, IpLocationServer.Place> places = new HashMap<String, IpLocationServer.Place>();
    // Keyed by the client address the server sees; Place takes longitude before latitude, as the
    // asserts below show.
    places.put("127.0.0.1", new IpLocationServer.Place(
        "Guangdong", "Shenzhen", "340", "Nanshan", "Keyuan Road", "8", 113.95, 22.54));
    serveIpLocations(places);
    JSONObject json = locate();
    assertEquals("Guangdong", json.getString("province"));
    assertEquals("Shenzhen", json.getString("city"));
    // ipStatus is the string "0" when the server knows the address.
    assertEquals("0", json.getString("ipStatus"));
    assertEquals(22.54, json.getDouble("latitude"), 1e-9);
    assertEquals(113.95, json.getDouble("Longitude"), 1e-9);

    mServer.stop();
    BaiduLoc.mInstance = null;
    // An empty map gives no place for the client, so the result has no city field and an errorCode
    // other than 161.
    serveIpLocations(Collections.<String, IpLocationServer.Place>emptyMap());
    json = locate();
    assertFalse(json.getInt("errorCode") == 161);
    assertFalse(json.has("city"));
  }

  @Test
  public void startLocatingStartsTheClientForTheNativeSide() throws Exception {
    setNetworkFix("Ningbo");
    BaiduLoc loc = BaiduLoc.getInstance(app());
    // startLocating is the entry for the native side; its result lands in the public myLocation
    // field instead of a callback.
    loc.startLocating("");
    // The idle result isn't asserted; the asserts below fail instead if no location came.
    AndroidHost.idleUntil(() -> loc.myLocation != null);
    assertEquals(161, loc.myLocation.getLocType());
    assertEquals("Ningbo", loc.myLocation.getCity());
  }
}
