/*
 * MapHelper subclass that adds nothing, inheriting the empty fetchObjects.
 */
package com.dortavel.android.map;

public class HouseMapHelper extends MapHelper
{
}
