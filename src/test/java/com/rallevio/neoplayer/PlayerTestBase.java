package com.rallevio.neoplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevio.neoplayer.helper.ConfHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts MainAct as the launcher does, on real temp audio files known to the shadow player, and
 * ends its polling threads after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();
	ArrayList<ActivityController<MainAct>> started = new ArrayList<ActivityController<MainAct>>();

	@After
	public void stopThreads() {
		// Sets the flag on every activity, not only the last, since some tests launch twice.
		for (ActivityController<MainAct> controller : started) controller.get().bStopThread = true;
	}

	/** A real audio file under the temp folder, with the given duration in ms. */
	String audioFile(String name, int duration) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Names may include a folder, as in "Zeta/b.mp3".
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The shadow player only plays paths registered here; the duration is in ms, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		return file.getPath();
	}

	MainAct launch() {
		// Uses the package's launch intent, so MainAct starts as it would from the home screen.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the activity through create, start, resume and visible.
		ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Launches with a saved audio file. */
	MainAct launch(String title, String path) {
		// Saved before launch, because MainAct opens the saved file as it starts.
		ConfHelper.saveAudioTitle(context, title);
		ConfHelper.saveAudioFilePath(context, path);
		return launch();
	}

	/** Lets the polling threads' messages run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits on the wall clock, 15 s at most, because the polling threads run in real time
		// outside the looper's clock.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the app's notification. */
	String notificationText() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(manager).getNotification(MainAct.NOTIFICATION_ID)).getContentText().toString();
	}

	/** Moves the clock on, so a playing file's position moves too. */
	static void elapse(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Whether the player is at about that position: each frame the looper runs moves a playing file a little. */
	static boolean near(int expected, MainAct act) {
		int position = act.mediaPlayer.getCurrentPosition();
		// The position must be at or after expected, and at most 499 ms past it.
		return position >= expected && position < expected + 500;
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		// Runs whatever the click posted before the test checks the result.
		idle();
	}

	static int icon(Activity act, int id) {
		return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the shown dialog's text box and presses Ok. */
	static void answer(String text) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
