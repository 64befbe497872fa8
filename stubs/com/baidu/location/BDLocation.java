// Stand-in for the Baidu location SDK's BDLocation (a location fix).
package com.baidu.location;

public class BDLocation {
	private final String msCity;
	private final String msAddr;

	BDLocation(String psCity, String psAddr) {
		msCity = psCity;
		msAddr = psAddr;
	}

	public String getCity() {
		return msCity;
	}

	public String getAddrStr() {
		return msAddr;
	}
}
