/*
 * Stand-in for the Baidu location SDK (a device location service that no
 * registry here serves): the called members only. See LocationClient.
 */
package com.baidu.location;

import android.location.Address;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

	// a network fix
	public static final int TYPE_NETWORK_LOCATION = 161;
	// no fix could be had
	public static final int TYPE_NO_LOCATION = 62;

	private int mLocType;
	private double mLatitude;
	private double mLongitude;
	private long mTime;
	private Address mAddress = null;

	BDLocation(int loc_type) {
		mLocType = loc_type;
		mTime = System.currentTimeMillis();
	}

	BDLocation(android.location.Location fix, Address address) {
		mLocType = TYPE_NETWORK_LOCATION;
		mLatitude = fix.getLatitude();
		mLongitude = fix.getLongitude();
		mTime = fix.getTime();
		mAddress = address;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(mTime));
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getProvince() {
		return mAddress != null ? mAddress.getAdminArea() : null;
	}

	public String getCity() {
		return mAddress != null ? mAddress.getLocality() : null;
	}

	// Android's Geocoder has no city codes
	public String getCityCode() {
		return null;
	}

	public String getDistrict() {
		return mAddress != null ? mAddress.getSubLocality() : null;
	}

	public String getStreet() {
		return mAddress != null ? mAddress.getThoroughfare() : null;
	}

	public String getStreetNumber() {
		return mAddress != null ? mAddress.getSubThoroughfare() : null;
	}

	// no indoor fixes here
	public String getFloor() {
		return null;
	}

	public String getAddrStr() {
		return mAddress != null && mAddress.getMaxAddressLineIndex() >= 0 ? mAddress
				.getAddressLine(0) : null;
	}
}
