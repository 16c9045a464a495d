package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.helper.ConfHelper;
import com.rallevio.neoplayer.helper.NrpFileHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();
	ActivityController<MainAct> controller;

	/** A real audio file known to the player, with the given duration in ms. */
	String audioFile(String name, int duration) throws Exception {
		File file = tmp.newFile(name);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		return file.getPath();
	}

	/** Starts the app from its launcher intent. */
	MainAct launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(MainAct.class, intent).setup();
		return controller.get();
	}

	@After
	public void stopThreads() {
		if (controller != null) controller.get().bStopThread = true;
	}

	String text(MainAct act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsSavedFileAndItsRanges() throws Exception {
		String path = audioFile("lesson.mp3", 125000);
		ConfHelper.saveAudioTitle(context, "Lesson 1");
		ConfHelper.saveAudioFilePath(context, path);
		NrpFileHelper.writeNrp(path, new ArrayList<RepeatVo>(Arrays.asList(
				new RepeatVo(20000, 30000, "second", false), new RepeatVo(1000, 5000, "first", true))));

		MainAct act = launch();

		assertEquals("Lesson 1", text(act, R.id.tv_title));
		assertEquals("00:00 / 02:05", text(act, R.id.tv_time));
		ListView lv = act.findViewById(R.id.lv_repeat_data);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("first", ((RepeatVo) lv.getAdapter().getItem(0)).title);
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MainAct.NOTIFICATION_ID);
		assertEquals("Lesson 1", shadowOf(n).getContentText());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void launchClearsSavedFileThatIsGone() throws Exception {
		ConfHelper.saveAudioTitle(context, "Gone");
		ConfHelper.saveAudioFilePath(context, new File(tmp.getRoot(), "gone.mp3").getPath());

		MainAct act = launch();

		assertEquals("", ConfHelper.getAudioTitle(context));
		assertEquals("", ConfHelper.getAudioFilePath(context));
		assertEquals("", text(act, R.id.tv_title));
	}
}
