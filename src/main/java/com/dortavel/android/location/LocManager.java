/*
 * Keeps one shared Location for the app, seeded in the constructor from the last known network
 * fix, or from the GPS fix if that is null. Once startListener registers the instance,
 * onLocationChanged replaces it, and stopListener unregisters it. getLatLng and the static
 * toLatLng overloads shift coordinates by fixed offsets before building AMap LatLng values.
 * calcDistance measures from the stored location.
 */
package com.dortavel.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.maps.model.LatLng;

public class LocManager implements LocationListener
{
	public static final double LOC_ADJ_LAT = 0.00302;
	public static final double LOC_ADJ_LNG = 0.011;
	
	public static final double MAP_ADJ_LAT = -0.00587;
	public static final double MAP_ADJ_LNG = -0.005;
	
	private LocationManager locationManager;
	private Location lastLocation;
	private static LocManager sInstance;
	/**
	 * Only the context from the first call is used; later calls get the same instance whatever
	 * they pass.
	 */
	public static synchronized LocManager getManager(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new LocManager(context);
		}
		return sInstance;
	}
	private LocManager(Context context)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastLocation == null)
		{
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
	}
	
	public void startListener()
	{
		Criteria criteria = new Criteria(); 
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
		// With enabledOnly true only enabled providers are considered; if none fits, nothing is
		// registered and lastLocation keeps its seeded value.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null && locationManager.isProviderEnabled(provider))
		{
			// Asks for at most one update every 300000 ms (five minutes), with no minimum
			// distance.
			locationManager.requestLocationUpdates(provider, 5*60*1000, 0, this);
		}
	}
	
	public Location getLocation()
	{
		return lastLocation;
	}
	
	public LatLng getLatLng()
	{
		// A stored fix gets the LOC and then the MAP offsets, a net -0.00285 latitude and +0.006
		// longitude; with no fix the fixed default gets only the MAP offsets, giving 22.54715,
		// 114.00802.
		if (lastLocation == null)
		{
        	return toLatLng(22.55302, 114.01302000000001);
		}
		else
		{
			return toLatLng(lastLocation.getLatitude()+LOC_ADJ_LAT, lastLocation.getLongitude()+LOC_ADJ_LNG);
		}
    }
	
	public String calcDistance(double lat, double lng)
	{
		String distanceStr = "N/A" ;
		// Returns N/A when there is no stored fix or either coordinate is zero or NaN; otherwise
		// meters are divided by 1000 and truncated, so 2500 m gives 2KM and anything under 1000 m
		// gives 0KM.
		if (lastLocation != null && lat != 0 && lng != 0 && !Double.isNaN(lat) && !Double.isNaN(lng))
		{
			Location destLoc = new Location(lastLocation);
			destLoc.setLatitude(lat);
			destLoc.setLongitude(lng);
			
			Float distance = lastLocation.distanceTo(destLoc);
			distance = distance/1000;
			distanceStr = distance.intValue() + "KM";
		}
		return distanceStr;
	}
	
	public void stopListener()
	{
		locationManager.removeUpdates(this);
	}
	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;
	}
	@Override
	public void onProviderDisabled(String provider) { }
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	public static LatLng toLatLng(double lat, double lng)
	{
		if (Double.isNaN(lat) || Double.isNaN(lng))
		{
			return null;
		}
		return new LatLng((lat+MAP_ADJ_LAT), (lng+MAP_ADJ_LNG));
	}
	public static LatLng toLatLng(Location loc)
	{
		return toLatLng(loc.getLatitude(), loc.getLongitude());
	}
}
