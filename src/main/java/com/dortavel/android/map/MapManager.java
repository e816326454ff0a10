/*
 * Decides from the os.arch system property whether the AMap map is used. When it is, finds or
 * creates the map fragment and its view in an activity; when it is not, both lookups return null.
 */
package com.dortavel.android.map;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.amap.api.maps.SupportMapFragment;

public class MapManager
{
	
	private static final String MAP_FRAGMENT_TAG = "map";
	public static final boolean use_amap()
	{
		String osArch = System.getProperty("os.arch");
		// For example armv7l gives true, while x86_64 or i686 gives false.
		return (!osArch.equals("i686") && osArch.startsWith("arm"));
	}
	
	public static final SupportMapFragment initMapfragment(FragmentActivity activity, final int fragment_id)
	{
		if (!use_amap())
		{
			return null;
		}
		SupportMapFragment frag = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragment_id);
		if (frag == null)
		{
			frag = new SupportMapFragment();
        	FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        	transaction.replace(fragment_id, frag, MAP_FRAGMENT_TAG);
        	// commit is asynchronous, so the returned fragment may not be attached yet when this
        	// method returns.
        	transaction.commit();
		}
		return frag;
	}
	
	public static final View getMapfragmentView(FragmentActivity activity, final int fragment_id)
	{
		if (!use_amap())
		{
			return null;
		}
		View fragmentView = activity.findViewById(fragment_id);
		if (fragmentView == null)
		{
			fragmentView = activity.getLayoutInflater().inflate(fragment_id, null);
		}
		return fragmentView;
	}
}
