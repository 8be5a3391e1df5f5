// Stand-in for Baidu's location SDK (not served): the options of a LocationClient.
// Only the GPS switch is used; the others are kept and ignored.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
	}

	/**
	 * Ignored in this stub, so fixes keep the coordinates that Android's LocationManager gives. In
	 * Baidu's SDK this option picks the coordinate system of the fixes it returns.
	 */
	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disableCache) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}
}
