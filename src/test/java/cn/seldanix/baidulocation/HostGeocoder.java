/*
 * Robolectric shadow of Geocoder: isPresent always reports a geocoder, and getFromLocation ignores
 * the coordinates and returns at most max_results of the static list, which each test fills and
 * the tests clear before use.
 */
package cn.seldanix.baidulocation;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/* The host's geocoder: every Geocoder answers with the addresses set here. */
@Implements(Geocoder.class)
public class HostGeocoder {

  public static List<Address> addresses = new ArrayList<Address>();

  @Implementation
  protected static boolean isPresent() {
    return true;
  }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int max_results) {
    // A copy, so the caller can't change the shared list through the result; max_results 1 with
    // two entries gives only the first.
    return new ArrayList<Address>(addresses.subList(0, Math.min(max_results, addresses.size())));
  }
}
