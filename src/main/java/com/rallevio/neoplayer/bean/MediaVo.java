/*
 * Holds one row of the device's media library as public fields. The constructor copies its six
 * arguments in the same order; duration is in ms.
 */
package com.rallevio.neoplayer.bean;

/**
 * One audio file of the device's media library.
 */
public class MediaVo {
	public int id;
	public String title;
	public String displayName;
	public int size;
	public int duration;
	public String data;

	public MediaVo(int id, String title, String displayName, int size, int duration, String data) {
		this.id = id;
		this.title = title;
		this.displayName = displayName;
		this.size = size;
		this.duration = duration;
		this.data = data;
	}
}
