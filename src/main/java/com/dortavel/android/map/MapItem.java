/*
 * Empty class serving as the element type of MapHelper's lists.
 */
package com.dortavel.android.map;

public class MapItem
{
	
}
