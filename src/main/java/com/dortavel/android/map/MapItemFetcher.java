/*
 * Empty class, held in MapHelper's public mFetcher field.
 */
package com.dortavel.android.map;

public class MapItemFetcher
{
}
