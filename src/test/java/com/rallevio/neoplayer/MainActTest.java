/*
 * Drives the main player screen on temp audio files that have shadow durations. It covers launch
 * with a saved file and its ranges, play, seek, stop and dragging the progress mark, A-B repeat
 * with delays, and saving, editing, starring, filtering and deleting ranges. It also covers the
 * loop setting, phone calls and the exit dialog. Each test launches through PlayerTestBase, acts
 * through clicks that idle the main looper and moves playback on with elapse. Where the screen
 * changes only when a polling thread's message runs, it polls with waitFor.
 */
package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.helper.ConfHelper;
import com.rallevio.neoplayer.helper.NrpFileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActTest extends PlayerTestBase {

	@Test
	public void launchShowsSavedFileAndItsRanges() throws Exception {
		String path = audioFile("lesson.mp3", 125000);
		// The ranges are written out of order, so the first row shows that launch sorted them by
		// A.
		NrpFileHelper.writeNrp(path, new ArrayList<RepeatVo>(Arrays.asList(
				new RepeatVo(20000, 30000, "second", false), new RepeatVo(1000, 5000, "first", true))));

		MainAct act = launch("Lesson 1", path);

		assertEquals("Lesson 1", text(act, R.id.tv_title));
		// 125000 ms is 2 minutes 5 seconds, so the time label reads 02:05.
		assertEquals("00:00 / 02:05", text(act, R.id.tv_time));
		ListView lv = act.findViewById(R.id.lv_repeat_data);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("first", ((RepeatVo) lv.getAdapter().getItem(0)).title);
		assertEquals("Lesson 1", notificationText());
		// Launch asks for permission to write to external storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void launchClearsSavedFileThatIsGone() {
		// No file is created at this path, so launch finds it missing and clears both saved keys.
		MainAct act = launch("Gone", new File(tmp.getRoot(), "gone.mp3").getPath());

		assertEquals("", ConfHelper.getAudioTitle(context));
		assertEquals("", ConfHelper.getAudioFilePath(context));
		assertEquals("", text(act, R.id.tv_title));
	}

	@Test
	public void playPauseSeekStopAndDrag() throws Exception {
		MainAct act = launch("Song", audioFile("song.mp3", 60000));

		click(act, R.id.iv_play);
		assertTrue(act.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(act, R.id.iv_play));
		elapse(10000);
		// Elapsing 10000 ms moves the shadow player to 00:10. The label changes only when a
		// polling message runs, so waitFor idles until it does.
		waitFor(() -> text(act, R.id.tv_time).equals("00:10 / 01:00"));

		click(act, R.id.iv_next);
		// Next moves about 5 s ahead of 10 s, and prev moves back by the same step.
		assertTrue(near(15000, act));
		click(act, R.id.iv_prev);
		assertTrue(near(10000, act));

		click(act, R.id.iv_play);
		assertFalse(act.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, icon(act, R.id.iv_play));

		click(act, R.id.iv_set_a);
		// Stop rewinds to 0 and also drops an A point that was set, hiding its mark.
		click(act, R.id.iv_stop);
		assertEquals(0, act.mediaPlayer.getCurrentPosition());
		assertEquals(-1, act.repeatA);
		assertEquals(View.GONE, act.findViewById(R.id.iv_a).getVisibility());

		// a quarter of the bar's width is a quarter of the file
		View move = act.findViewById(R.id.iv_move);
		int width = act.findViewById(R.id.ll_progress).getWidth();
		assertTrue(width > 0);
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width / 4f, 0, 0));
		// For a 480 px bar, width / 4 is 120 and 60000 * 120 / 480 is 15000 ms, so the label reads
		// 00:15.
		waitFor(() -> act.mediaPlayer.getCurrentPosition() == 60000 * (width / 4) / width
				&& text(act, R.id.tv_time).equals("00:15 / 01:00"));
	}

	@Test
	public void longFileShowsHoursAsMinutesAndKeepsSeekAndBar() throws Exception {
		// ten hours: ms times px passes the int range
		MainAct act = launch("Book", audioFile("book.mp3", 36000000));
		// 36000000 ms is 600 minutes, and hours are folded into the minutes.
		assertEquals("00:00 / 600:00", text(act, R.id.tv_time));

		View move = act.findViewById(R.id.iv_move);
		int width = act.findViewById(R.id.ll_progress).getWidth();
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width / 2f, 0, 0));
		// Half of 36000000 ms is 18000000 ms, which is 300:00. At 480 px, 36000000 * 240 is
		// 8640000000, which is above Integer.MAX_VALUE, so this passes only if the drag math does
		// not overflow int.
		waitFor(() -> text(act, R.id.tv_time).equals("300:00 / 600:00"));

		click(act, R.id.iv_set_a);
		click(act, R.id.iv_next);
		// With A set at half the file, the A mark's margin and the step bar's width must both be
		// half the bar width. Multiplied out in ms, these values also pass the int range.
		assertEquals(width / 2, ((LinearLayout.LayoutParams) act.findViewById(R.id.iv_a).getLayoutParams()).leftMargin);
		assertEquals(width / 2, act.findViewById(R.id.ll_step).getLayoutParams().width);
	}

	/** Plays from the start to A, sets it, plays on to B and sets it. */
	static void setRange(MainAct act, int a, int b) {
		// Play starts from 0, so elapsing a puts A at about a, and elapsing b - a more puts B at
		// about b.
		click(act, R.id.iv_play);
		elapse(a);
		click(act, R.id.iv_set_a);
		elapse(b - a);
		click(act, R.id.iv_set_b);
	}

	@Test
	public void abRepeatReturnsToA() throws Exception {
		MainAct act = launch("Song", audioFile("song.mp3", 60000));

		setRange(act, 10000, 15000);
		// Setting B while A is set turns A-B repeat on and shows both marks.
		assertTrue(act.bRepeatAB);
		assertEquals(View.VISIBLE, act.findViewById(R.id.iv_a).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.iv_b).getVisibility());
		// Without the repeat, 6 s past B at 15000 would reach 21000. Instead the player must be
		// back just past A at 10000.
		elapse(6000);
		waitFor(() -> near(10000, act));

		// A second tap on set B clears only B and ends the repeat. A stays until it is cancelled.
		click(act, R.id.iv_set_b);
		assertFalse(act.bRepeatAB);
		assertEquals(-1, act.repeatB);
		assertEquals(View.GONE, act.findViewById(R.id.iv_b).getVisibility());

		click(act, R.id.iv_cancel_ab);
		assertEquals(-1, act.repeatA);
		assertEquals(View.GONE, act.findViewById(R.id.iv_a).getVisibility());
	}

	@Test
	public void delayCyclesAndPausesAtB() throws Exception {
		MainAct act = launch("Song", audioFile("song.mp3", 60000));

		// Each tap moves the delay type on in this order and saves it, so four taps from DELAY_NO
		// come back to DELAY_NO.
		int[] types = { MainAct.DELAY_5, MainAct.DELAY_10, MainAct.DELAY_REPEAT, MainAct.DELAY_NO };
		int[] icons = { R.drawable.delay_5, R.drawable.delay_10, R.drawable.delay_repeat, R.drawable.delay_no };
		for (int i = 0; i < types.length; i++) {
			click(act, R.id.iv_delay);
			assertEquals(icons[i], icon(act, R.id.iv_delay));
			assertEquals(types[i], ConfHelper.getDelayType(context));
		}

		// a range of 1.5 s waits 2 s at B
		click(act, R.id.iv_delay);
		click(act, R.id.iv_delay);
		click(act, R.id.iv_delay);
		setRange(act, 3000, 4500);
		elapse(600);
		// 600 ms past B at 4500, the player is paused at 00:03 and a digit in brackets follows the
		// time. When the wait ends, play resumes near A at 3000.
		waitFor(() -> !act.mediaPlayer.isPlaying() && text(act, R.id.tv_time).matches("00:03 \\[\\d\\] / 01:00"));
		waitFor(() -> act.mediaPlayer.isPlaying());
		assertTrue(near(3000, act));
	}

	@Test
	public void savedRangeIsAddedAndPlayed() throws Exception {
		String path = audioFile("song.mp3", 60000);
		MainAct act = launch("Song", path);
		setRange(act, 10000, 15000);
		int a = act.repeatA;

		click(act, R.id.iv_save_ab);
		// An empty title is stored as No Title, and the range is written to the nrp file at once.
		answer("");
		ListView lv = act.findViewById(R.id.lv_repeat_data);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("No Title", ((RepeatVo) lv.getAdapter().getItem(0)).title);
		assertTrue(new String(Files.readAllBytes(new File(path + ".nrp").toPath()), "UTF-8").contains("No Title"));

		click(act, R.id.iv_cancel_ab);
		click(act, R.id.iv_stop);
		// After the range is cancelled and play is stopped, clicking the saved row restores its A,
		// turns repeat on and plays from A.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		idle();
		assertTrue(act.bRepeatAB);
		assertEquals(a, act.repeatA);
		assertTrue(act.mediaPlayer.isPlaying());
		assertTrue(near(a, act));
	}

	@Test
	public void savedRangesAreEditedStarredFilteredAndDeleted() throws Exception {
		String path = audioFile("song.mp3", 60000);
		NrpFileHelper.writeNrp(path, new ArrayList<RepeatVo>(Arrays.asList(
				new RepeatVo(1000, 5000, "first", false), new RepeatVo(20000, 30000, "second", false))));
		MainAct act = launch("Song", path);
		ListView lv = act.findViewById(R.id.lv_repeat_data);
		// This row view is reused for the clicks below, so its edit and star buttons act on the
		// first range.
		View row = lv.getAdapter().getView(0, null, lv);

		row.findViewById(R.id.iv_edit).performClick();
		answer("Verbs");
		row.findViewById(R.id.iv_edit).performClick();
		// An empty answer while editing keeps the title Verbs, unlike a new range, where an empty
		// answer becomes No Title.
		answer("");
		row.findViewById(R.id.iv_star).performClick();
		// Reading the file back shows that both the edit and the star were saved.
		RepeatVo saved = NrpFileHelper.readNrp(path).get(0);
		assertEquals("Verbs", saved.title);
		assertTrue(saved.bStar);
		assertEquals(R.drawable.star_green, shadowOf(((ImageView) lv.getAdapter().getView(0, null, lv)
				.findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId());

		// Star all first narrows the list to starred ranges, and a second tap shows every range
		// again.
		click(act, R.id.iv_star_all);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(R.drawable.star_green, icon(act, R.id.iv_star_all));
		click(act, R.id.iv_star_all);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(R.drawable.star_all, icon(act, R.id.iv_star_all));

		// A long press on position 1 asks to delete the second range. Confirming removes it from
		// the list and from the file, leaving Verbs.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 1, 0);
		assertEquals("Delete?", shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, NrpFileHelper.readNrp(path).size());
		assertEquals("Verbs", NrpFileHelper.readNrp(path).get(0).title);
	}

	@Test
	public void repeatModeTogglesAndIsKept() throws Exception {
		String path = audioFile("song.mp3", 60000);
		MainAct act = launch("Song", path);
		// Looping is on at first because REPEAT_ALL is the default repeat type.
		assertTrue(act.mediaPlayer.isLooping());

		click(act, R.id.iv_repeat);
		assertFalse(act.mediaPlayer.isLooping());
		assertEquals(R.drawable.norepeat, icon(act, R.id.iv_repeat));

		// A new launch reads the saved repeat type, so looping stays off.
		MainAct next = launch();
		assertFalse(next.mediaPlayer.isLooping());
		assertEquals(R.drawable.norepeat, icon(next, R.id.iv_repeat));
		click(next, R.id.iv_repeat);
		assertTrue(next.mediaPlayer.isLooping());
		assertEquals(R.drawable.repeat, icon(next, R.id.iv_repeat));
	}

	@Test
	public void callPausesAndIdleResumesOnlyWhatWasPlaying() throws Exception {
		MainAct act = launch("Song", audioFile("song.mp3", 60000));
		ShadowTelephonyManager phone =
				shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		click(act, R.id.iv_play);

		// Ringing pauses playback and idle resumes it. A call answered while playing also resumes
		// on idle, but a file the user paused before the call stays paused.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(act.mediaPlayer.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(act.mediaPlayer.isPlaying());

		// answered
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(act.mediaPlayer.isPlaying());

		click(act, R.id.iv_play);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(act.mediaPlayer.isPlaying());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		MainAct act = launch("Song", audioFile("song.mp3", 60000));
		click(act, R.id.iv_play);

		// Back shows an Exit? dialog. Its negative button closes the dialog, and playback goes on.
		act.onBackPressed();
		AlertDialog exit = dialog();
		assertEquals("Exit?", shadowOf(exit).getMessage());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertTrue(act.mediaPlayer.isPlaying());
	}
}
