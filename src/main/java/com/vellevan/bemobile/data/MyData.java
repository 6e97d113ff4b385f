package com.vellevan.bemobile.data;

/**
 * What the news and blog lists remember when an item is opened: the category shown and the
 * tapped position, restored when the list comes back.
 */
public class MyData {

	public static String newsType = "all";
	public static int newsPosition = 0;

	public static String blogType = "all";
	public static int blogPosition = 0;
}
