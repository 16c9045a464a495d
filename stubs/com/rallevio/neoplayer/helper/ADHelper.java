// Plain stand-in for the ad service, which is not rebuilt here: shows no ad.
package com.rallevio.neoplayer.helper;

import android.app.Activity;
import android.view.View;

public class ADHelper {
	public static void adfitResume(Activity activity) {
	}

	public static void adfitPause(Activity activity) {
	}

	public static void adfitDestroy(Activity activity) {
	}

	public static void settingAd(Activity activity) {
	}

	public static void initRectangleAd(Activity activity) {
	}

	/**
	 * No ad view, so the exit dialog shows just its message.
	 */
	public static View getRectangleAd(Activity activity) {
		return null;
	}
}
