// Stand-in for AndroidX core's ActivityCompat, which no reachable registry serves: hands on to the
// platform call (API 23 and up).
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Unlike AndroidX, there is no fallback below API 23.
		activity.requestPermissions(permissions, requestCode);
	}
}
