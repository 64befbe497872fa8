// Stand-in for the Baidu location SDK's LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode moMode;
	String msCoorType;
	int miScanSpan;
	boolean mbNeedAddress;

	public void setLocationMode(LocationMode poMode) {
		moMode = poMode;
	}

	public void setCoorType(String psCoorType) {
		msCoorType = psCoorType;
	}

	public void setScanSpan(int piScanSpan) {
		miScanSpan = piScanSpan;
	}

	public void setIsNeedAddress(boolean pbNeedAddress) {
		mbNeedAddress = pbNeedAddress;
	}
}
