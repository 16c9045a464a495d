/*
 * Checks picking a file from the media library list. A provider for the "media" authority answers
 * the list's query from an in-memory SQLite table. Folders are listed alphabetically, ignoring
 * case, with file counts. A tap opens a folder's files, and back returns to the folders. Picking a
 * file finishes the list with the file's fields, which the main screen plays and saves; a file the
 * player rejects shows an error and leaves the saved file unchanged.
 */
package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevio.neoplayer.helper.ConfHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class MediaListActTest extends PlayerTestBase {

	/** The test's stand-in for the device's media library: one SQLite table that runs the projection. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The table lives in an in-memory database because create(null) is given no file path.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The columns are named by the platform's Media constants, so a projection built from
			// the same constants maps straight onto them. DATA holds the file path.
			db.execSQL("create table audio (" + Media._ID + " integer primary key, " + Media.TITLE + ", "
					+ Media.DISPLAY_NAME + ", " + Media.SIZE + " integer, " + Media.DURATION + " integer, " + Media.DATA + ")");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection, arguments and order pass straight through, with no grouping
			// or having clause.
			return db.query("audio", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("audio", null, values);
			// Returns the given uri rather than a uri for the new row; addAudio ignores the
			// result.
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Creates a real temp file with a shadow duration and inserts its row with a fixed size of
	 * 1000. Its display name is the file name.
	 */
	String addAudio(MediaProvider provider, String name, String title, int duration) throws Exception {
		String path = audioFile(name, duration);
		ContentValues values = new ContentValues();
		values.put(Media.TITLE, title);
		values.put(Media.DISPLAY_NAME, new File(path).getName());
		values.put(Media.SIZE, 1000);
		values.put(Media.DURATION, duration);
		values.put(Media.DATA, path);
		provider.insert(Media.EXTERNAL_CONTENT_URI, values);
		return path;
	}

	static String rowText(ListView lv, int position, int id) {
		return text(lv.getAdapter().getView(position, null, lv), id);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
	}

	@Test
	public void pickedFileIsPlayedAndSaved() throws Exception {
		// Registered under the "media" authority, so queries for the external audio uri reach this
		// provider.
		MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
		String beta = addAudio(provider, "Zeta/b.mp3", "beta", 65000);
		addAudio(provider, "Zeta/a.mp3", "Alpha", 30000);
		// 3725000 ms is 62 minutes 5 seconds, which the list shows later as 62:05.
		addAudio(provider, "alpha/c.mp3", "Gamma", 3725000);
		MainAct main = launch();

		click(main, R.id.iv_open);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		MediaListAct list = Robolectric.buildActivity(MediaListAct.class, request.intent).setup().get();
		ListView lv = list.findViewById(R.id.lv_folder_media);
		// The three files fall into two folders, and alpha sorts before Zeta because case is
		// ignored.
		assertEquals(2, lv.getAdapter().getCount());
		// The folder path row shows the parent directory with a trailing separator.
		assertEquals(tmp.getRoot().getPath() + File.separator, rowText(lv, 0, R.id.tv_folder_path));
		assertEquals("alpha", rowText(lv, 0, R.id.tv_folder));
		assertEquals("1 files", rowText(lv, 0, R.id.tv_file_count));
		assertEquals("Zeta", rowText(lv, 1, R.id.tv_folder));
		assertEquals("2 files", rowText(lv, 1, R.id.tv_file_count));

		// Opening Zeta lists its two files by title, ignoring case: Alpha, then beta.
		tap(lv, 1);
		assertEquals("Alpha", rowText(lv, 0, R.id.tv_media));
		assertEquals("beta", rowText(lv, 1, R.id.tv_media));
		assertEquals("b.mp3", rowText(lv, 1, R.id.tv_displayname));
		// 65000 ms shows as 01:05.
		assertEquals("01:05", rowText(lv, 1, R.id.tv_duration));
		list.onBackPressed();
		assertEquals("alpha", rowText(lv, 0, R.id.tv_folder));
		tap(lv, 0);
		assertEquals("62:05", rowText(lv, 0, R.id.tv_duration));
		list.onBackPressed();

		// The first tap opens Zeta again, and the second picks beta. This finishes the list with
		// RESULT_OK and the file's fields as extras.
		tap(lv, 1);
		tap(lv, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals("beta", result.getStringExtra("TITLE"));
		assertEquals(beta, result.getStringExtra("DATA"));
		assertEquals(65000, result.getIntExtra("DURATION", 0));
		assertTrue(result.hasExtra("ID"));

		// Passing the result back plays beta, saves its title and path, creates its empty nrp file
		// and puts the title in the notification.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertTrue(main.mediaPlayer.isPlaying());
		assertEquals("beta", text(main, R.id.tv_title));
		assertEquals("00:00 / 01:05", text(main, R.id.tv_time));
		assertEquals("beta", ConfHelper.getAudioTitle(context));
		assertEquals(beta, ConfHelper.getAudioFilePath(context));
		assertTrue(new File(beta + ".nrp").exists());
		assertEquals("beta", notificationText());

		// a file the player can't read
		String bad = audioFile("Zeta/bad.mp3", 1000);
		// The shadow player throws on this source, so opening the file fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unsupported"));
		result.putExtra("TITLE", "bad").putExtra("DATA", bad);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("Not support a file.", shadowOf(dialog()).getMessage());
		// The rejected file is not saved, and beta stays the last file.
		assertEquals("beta", ConfHelper.getAudioTitle(context));
		assertEquals(beta, ConfHelper.getAudioFilePath(context));
	}
}
