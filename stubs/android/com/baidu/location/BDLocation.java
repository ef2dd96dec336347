// Stand-in for the Baidu location SDK: a position and its address, filled by LocationClient.
package com.baidu.location;

public class BDLocation {
	double latitude, longitude;
	String province, city, district;

	public double getLatitude() { return latitude; }

	public double getLongitude() { return longitude; }

	public String getProvince() { return province; }

	public String getCity() { return city; }

	public String getDistrict() { return district; }
}
