// Stand-in for the Baidu location SDK (a location service on the device): it hands on to the platform,
// taking the last known location from LocationManager and its address from Geocoder, and delivers it
// to the registered listeners on the main thread. With no known location nothing is delivered.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public int requestLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
		} catch (SecurityException e) {
			return 1;
		}
		if (last == null)
			return 1;
		final BDLocation loc = new BDLocation();
		loc.latitude = last.getLatitude();
		loc.longitude = last.getLongitude();
		if (option.needAddress) {
			try {
				List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(loc.latitude, loc.longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					loc.province = a.getAdminArea();
					loc.city = a.getLocality();
					loc.district = a.getSubLocality();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener l : listeners)
					l.onReceiveLocation(loc);
			}
		});
		return 0;
	}
}
