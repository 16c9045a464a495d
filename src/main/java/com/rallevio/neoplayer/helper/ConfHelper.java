/*
 * Reads and writes the app's settings and its last opened audio file as keys of one private
 * preferences file. Each getter opens the preferences again and falls back to a default when the
 * key is absent: layout mode 0, MainAct's DELAY_NO and REPEAT_ALL, and empty strings for the title
 * and path. Each saver writes one key with apply, so later reads in the process see the value at
 * once while the disk write runs in the background.
 */
package com.rallevio.neoplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallevio.neoplayer.MainAct;

/**
 * The app's settings and the last opened audio file, kept in its SharedPreferences.
 */
public class ConfHelper {
	private static final String PREF_NAME = "conf";
	private static final String LAYOUT_MODE = "layout_mode";
	private static final String DELAY_TYPE = "delay_type";
	private static final String REPEAT_TYPE = "repeat_type";
	private static final String AUDIO_TITLE = "audio_title";
	private static final String AUDIO_FILE_PATH = "audio_file_path";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void saveInt(Context context, String key, int value) {
		// Each value is a separate edit and apply, so saving a title and a path is two writes, not
		// one atomic one.
		getPref(context).edit().putInt(key, value).apply();
	}

	private static void saveString(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).apply();
	}

	public static int getLayoutMode(Context context) {
		return getPref(context).getInt(LAYOUT_MODE, 0);
	}

	public static void saveLayoutMode(Context context, int mode) {
		saveInt(context, LAYOUT_MODE, mode);
	}

	public static int getDelayType(Context context) {
		return getPref(context).getInt(DELAY_TYPE, MainAct.DELAY_NO);
	}

	public static void saveDelayType(Context context, int delayType) {
		saveInt(context, DELAY_TYPE, delayType);
	}

	public static int getRepeatType(Context context) {
		return getPref(context).getInt(REPEAT_TYPE, MainAct.REPEAT_ALL);
	}

	public static void saveRepeatType(Context context, int repeatType) {
		saveInt(context, REPEAT_TYPE, repeatType);
	}

	public static String getAudioTitle(Context context) {
		// An empty title or path means no file is saved; launch clears both keys back to empty
		// when the saved file is gone.
		return getPref(context).getString(AUDIO_TITLE, "");
	}

	public static void saveAudioTitle(Context context, String title) {
		saveString(context, AUDIO_TITLE, title);
	}

	public static String getAudioFilePath(Context context) {
		return getPref(context).getString(AUDIO_FILE_PATH, "");
	}

	public static void saveAudioFilePath(Context context, String path) {
		saveString(context, AUDIO_FILE_PATH, path);
	}
}
