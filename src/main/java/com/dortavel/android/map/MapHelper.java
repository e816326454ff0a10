/*
 * Base map helper whose fetchObjects returns a new empty list each call, without using mFetcher.
 */
package com.dortavel.android.map;

import java.util.ArrayList;
import java.util.List;

public class MapHelper
{
	public MapItemFetcher mFetcher;
	
	public List<MapItem> fetchObjects()
	{
		List<MapItem> list = new ArrayList<MapItem>();
		return list;
	}
}
