// Stand-in for the photo album library: the album's settings.
package com.king.photo.util;

public class PublicWay {
	public static int num = 9;
	public static String colorback = "#ffffff";
	public static String colortext = "#000000";
}
