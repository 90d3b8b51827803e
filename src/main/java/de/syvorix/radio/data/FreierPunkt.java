/*
 * Static shared text, link, icon and drawable; isEmpty reports true when link is null or empty,
 * ignoring the other fields.
 */
package de.syvorix.radio.data;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class FreierPunkt {
	public static String text;
	public static String link;
	public static String icon;
	public static Drawable drawable;

	public static boolean isEmpty(){
		return TextUtils.isEmpty(FreierPunkt.link);
	}
}
