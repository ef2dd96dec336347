// Stand-in for the Baidu location SDK: the options the app sets; LocationClient reads the address flag.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

	boolean needAddress;

	public void setLocationMode(LocationMode mode) { }

	public void setCoorType(String type) { }

	public void setScanSpan(int millis) { }

	public void setIsNeedAddress(boolean need) { needAddress = need; }

	public void setNeedDeviceDirect(boolean need) { }
}
