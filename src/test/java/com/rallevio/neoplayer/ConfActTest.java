/*
 * Checks the settings screen. It opens from the main screen with playback paused and shows the
 * saved layout mode checked. Each click on a mode icon or radio button saves that mode. On return,
 * the main screen is rebuilt in the new layout: its old polling thread has stopped, its old player
 * has reached END, and play goes on with a new player.
 */
package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.rallevio.neoplayer.helper.ConfHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ConfActTest extends PlayerTestBase {

	/** main puts the saved ranges last, main2 third. */
	static int listIndex(MainAct act) {
		// The first child of the content frame is the layout's root, so the list's index tells
		// which layout mode is in use.
		ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		return root.indexOfChild(act.findViewById(R.id.lv_repeat_data));
	}

	static boolean checked(ConfAct act, int id) {
		return ((RadioButton) act.findViewById(id)).isChecked();
	}

	@Test
	public void modeIsPickedSavedAndAppliedOnReturn() throws Exception {
		// granted, as a user who answered the request at the first start; onResume's rebuild
		// asks again otherwise, and a request still open reads as a denial
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ConfHelper.saveLayoutMode(context, 1);
		MainAct main = launch("Song", audioFile("song.mp3", 60000));
		// Mode 1 was saved before launch, so the list starts at index 2.
		assertEquals(2, listIndex(main));
		click(main, R.id.iv_play);
		Thread oldThread = main.delayThread;
		MediaPlayer oldPlayer = main.mediaPlayer;

		click(main, R.id.iv_conf);
		assertFalse(main.mediaPlayer.isPlaying());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfAct.class.getName(), intent.getComponent().getClassName());
		ConfAct conf = Robolectric.buildActivity(ConfAct.class, intent).setup().get();
		assertTrue(checked(conf, R.id.rb_mode_1));
		assertFalse(checked(conf, R.id.rb_mode_0));

		click(conf, R.id.iv_mode_0);
		assertTrue(checked(conf, R.id.rb_mode_0));
		assertFalse(checked(conf, R.id.rb_mode_1));
		assertEquals(0, ConfHelper.getLayoutMode(context));
		click(conf, R.id.rb_mode_1);
		assertTrue(checked(conf, R.id.rb_mode_1));
		assertFalse(checked(conf, R.id.rb_mode_0));
		assertEquals(1, ConfHelper.getLayoutMode(context));
		click(conf, R.id.rb_mode_0);
		assertEquals(0, ConfHelper.getLayoutMode(context));

		// Pausing and resuming the first controller acts as the return from settings. The old
		// thread and player were kept beforehand because this rebuild replaces both.
		started.get(0).pause().resume();
		assertEquals(4, listIndex(main));
		assertFalse(oldThread.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(oldPlayer).getState());
		assertTrue(main.mediaPlayer.isPlaying());

		// paused after a return from settings, it stays paused when the app comes back
		click(main, R.id.iv_conf);
		started.get(0).pause().resume();
		assertTrue(main.mediaPlayer.isPlaying());
		// A pause made by hand after that return must still hold through the next pause and
		// resume.
		click(main, R.id.iv_play);
		started.get(0).pause().resume();
		assertFalse(main.mediaPlayer.isPlaying());
	}
}
