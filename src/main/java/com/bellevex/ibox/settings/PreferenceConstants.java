/*
 * Holds the preference key names and flattens a SharedPreferences store into one line of text,
 * which BackupDialog writes ahead of the database bytes.
 */
package com.bellevex.ibox.settings;

import android.content.SharedPreferences;

import java.util.Map;

public class PreferenceConstants {
	public final static String PASSWORD = "password";
	public final static String FULLSCREEN = "fullscreen";
	public final static String DRAW_LINE = "draw_line";
	public final static String SHOW_SUBJECT = "show_subject";
	public final static String SHOW_TOOLBAR = "show_tollbar";
	public final static String EXIT_ON_BACK = "exit_on_back";
	public final static String BACKGROUND_IMAGE_URL = "background_image_url";
	public final static String EULA_ACCEPTED = "eula_accepted";
	public final static String TEXT_SIZE = "text_size";
	public final static String CANCEL_BACKGROUND ="cancel_background";
	/**
	 * Returns each entry as key:value:class joined by commas, for example
	 * "fullscreen:true:java.lang.Boolean"; an empty store gives an empty string.
	 */
	public static String getPreferences(SharedPreferences pref) {
		StringBuilder sb = new StringBuilder();
		boolean firstZone = true;
		for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
			Object v = entry.getValue();
			// Places a comma before every entry except the first, so there is no leading or
			// trailing separator.
			if (firstZone) {
				firstZone = false;
			} else {
				sb.append(',');
			}
			sb.append(entry.getKey());
			sb.append(':');
			sb.append(v);
			sb.append(':');
			sb.append(v.getClass().getName());
		}
		return sb.toString();
	}
	
}
