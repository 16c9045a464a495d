/*
 * Builds a two-level browser of audio on external storage: a list of folders, then the tracks
 * inside a chosen folder. The media store is queried once on creation, and its rows are grouped
 * into folders by path. The same ListView swaps adapters to move between levels, and the type
 * field records which level is shown so that back navigation can return to the folders. Picking a
 * track ends the activity with the track's id, title, path and duration in the result extras.
 */
package com.rallevio.neoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevio.neoplayer.bean.FolderVo;
import com.rallevio.neoplayer.bean.MediaVo;
import com.rallevio.neoplayer.helper.ADHelper;
import com.rallevio.neoplayer.util.TimeFormat;
import com.rallevio.neoplayer.util.VoSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

public class MediaListAct extends BaseAct {
	ListView lvFolderMedia;
	/**
	 * Durations are formatted as total minutes and seconds, so a 65000 ms track shows as 01:05.
	 */
	TimeFormat timeFormat = new TimeFormat();
	ArrayList<Object> folderList;

	/**
	 * The two values of type: the folder list is shown, or the tracks of one folder are shown.
	 */
	static int TYPE_FOLDER = 1;
	static int TYPE_MEDIA = 2;

	/**
	 * Starts at the folder level; only onItemClick and onBackPressed change it.
	 */
	int type = TYPE_FOLDER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list);

		folderList = getFolderVoList();

		lvFolderMedia = findViewById(R.id.lv_folder_media);
		lvFolderMedia.setAdapter(new MediaAdapter(this, 0, folderList));

		lvFolderMedia.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int pos, long id) {
				// Reads the adapter currently set on the list, because it is replaced when
				// entering or leaving a folder.
				MediaAdapter adapter = (MediaAdapter) lvFolderMedia.getAdapter();
				Object vo = adapter.getItem(pos);

				if (vo instanceof FolderVo) {
					FolderVo folderVo = (FolderVo) vo;
					lvFolderMedia.setAdapter(new MediaAdapter(MediaListAct.this, 0, folderVo.list));
					type = TYPE_MEDIA;
				} else if (vo instanceof MediaVo) {
					MediaVo mediaVo = (MediaVo) vo;

					// The caller reads these four keys from the result Intent, and the activity
					// then closes.
					Bundle bundle = new Bundle();
					bundle.putInt("ID", mediaVo.id);
					bundle.putString("TITLE", mediaVo.title);
					bundle.putString("DATA", mediaVo.data);
					bundle.putInt("DURATION", mediaVo.duration);

					Intent intent = new Intent();
					intent.putExtras(bundle);

					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
		ADHelper.settingAd(this);
	}
	
	@Override
    public void onBackPressed() {
	    // At the track level, back returns to the cached folder list instead of closing, without
	    // querying the media store again.
	    if(type == TYPE_FOLDER) super.onBackPressed();
	    else {
		lvFolderMedia.setAdapter(new MediaAdapter(MediaListAct.this, 0, folderList));
		type = TYPE_FOLDER;
	    }
    }

	private class MediaAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items;

		public MediaAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			// Sorts the given list in place, so the activity's folderList and each folder's own
			// list are reordered rather than copied.
			Collections.sort(this.items, new VoSorter());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			Object o = items.get(position);

			if (o instanceof FolderVo) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// convertView is not reused, so each call inflates a fresh row in the layout that
				// matches the item type.
				v = vi.inflate(R.layout.list_item_folder, null);

				FolderVo item = (FolderVo) o;
				TextView tvPath = v.findViewById(R.id.tv_folder_path);
				TextView tvFolder = v.findViewById(R.id.tv_folder);
				TextView tvFileCount = v.findViewById(R.id.tv_file_count);

				// Shows the parent path by dropping the folder's own name and separator from the
				// end of its full path.
				tvPath.setText(item.data.replaceFirst(Pattern.quote(item.name + File.separator) + "$", ""));
				tvFolder.setText(item.name);
				tvFileCount.setText(item.list.size() + " files");

			} else if (o instanceof MediaVo) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_media, null);

				MediaVo item = (MediaVo) o;
				TextView tvTitle = v.findViewById(R.id.tv_media);
				TextView tvDisplayName = v.findViewById(R.id.tv_displayname);
				TextView tvDuration = v.findViewById(R.id.tv_duration);

				tvTitle.setText(item.title);
				tvDisplayName.setText(item.displayName);
				// A zero or negative duration hides the field instead of showing a time.
				if (item.duration > 0)
					tvDuration.setText(timeFormat.format(item.duration));
				else
					tvDuration.setVisibility(View.GONE);
			}

			return v;
		}
	}

	private ArrayList<Object> getFolderVoList() {
		ArrayList<Object> list = new ArrayList<Object>();
		HashMap<String, FolderVo> folderMap = new HashMap<String, FolderVo>();

		// First column is the folder path: the file path with its display name stripped
		String[] projection = new String[] { 
				"distinct replace(" + MediaStore.Audio.Media.DATA + ", " + MediaStore.Audio.Media.DISPLAY_NAME + ", '')", 
				MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.DISPLAY_NAME, 
				MediaStore.Audio.Media.SIZE, 
				MediaStore.Audio.Media.DURATION, 
				MediaStore.Audio.Media.DATA 
		};
		Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		// With no cursor, an empty list is returned and the screen shows no folders.
		if (cursor == null)
			return list;

		while (cursor.moveToNext()) {
			// Column indexes follow the projection order; for a file /music/a.mp3 with display
			// name a.mp3, column 0 is /music/.
			String folderPath = cursor.getString(0);
			int id = cursor.getInt(1);
			String title = cursor.getString(2);
			String displayName = cursor.getString(3);
			int size = cursor.getInt(4);
			int duration = cursor.getInt(5);
			String data = cursor.getString(6);

			MediaVo media = new MediaVo(id, title, displayName, size, duration, data);

			// Rows that share a folder path join one FolderVo, and the first row for a path
			// creates it.
			if (folderMap.containsKey(folderPath)) {
				FolderVo folder = folderMap.get(folderPath);
				folder.addMedia(media);
				continue;
			}
			FolderVo folder = new FolderVo(folderPath);
			folder.addMedia(media);
			folderMap.put(folderPath, folder);
		}

		// HashMap values come in no fixed order, hence the sort; the adapter constructor sorts the
		// same list again.
		list.addAll(folderMap.values());
		Collections.sort(list, new VoSorter());
		return list;
	}
}
