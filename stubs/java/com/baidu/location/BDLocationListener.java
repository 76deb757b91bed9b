/*
 * Stand-in for the Baidu location SDK (a device location service that no
 * registry here serves): the called members only. See LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
