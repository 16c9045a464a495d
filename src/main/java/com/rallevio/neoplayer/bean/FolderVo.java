package com.rallevio.neoplayer.bean;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder of audio files; data is its path ending in the separator, name its last segment.
 */
public class FolderVo {
	public String data;
	public String name;
	public ArrayList<Object> list = new ArrayList<Object>();

	public FolderVo(String path) {
		data = path;
		// Drops one trailing separator, so "/m/Zeta/" is named "Zeta"; a path with no separator is
		// its own name.
		String trimmed = path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
		name = trimmed.substring(trimmed.lastIndexOf(File.separator) + 1);
	}

	public void addMedia(MediaVo media) {
		list.add(media);
	}
}
