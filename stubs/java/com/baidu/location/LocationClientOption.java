/*
 * Stand-in for the Baidu location SDK (a device location service that no
 * registry here serves): the called members only. See LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

	// Battery_Saving asks for a network fix: the only mode here.
	public enum LocationMode {
		Battery_Saving
	}

	int mScanSpan = 0;
	boolean mIsNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
	}

	// the fix is given as Android's LocationManager has it: no conversion
	public void setCoorType(String coor_type) {
	}

	public void setScanSpan(int span_ms) {
		mScanSpan = span_ms;
	}

	public void setIsNeedAddress(boolean need_address) {
		mIsNeedAddress = need_address;
	}
}
