/*
 * Checks VoSorter on each bean kind. Folders and media compare alphabetically, ignoring case.
 * Ranges compare by A alone: the second case puts A 1000 first although its B is larger, and equal
 * A gives 0 whatever B or the title.
 */
package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallevio.neoplayer.bean.FolderVo;
import com.rallevio.neoplayer.bean.MediaVo;
import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.util.VoSorter;

import org.junit.Test;

public class VoSorterTest {
	@Test
	public void sortsEachKindIgnoringCase() {
		VoSorter sorter = new VoSorter();
		assertTrue(sorter.compare(new FolderVo("/m/alpha/"), new FolderVo("/m/Beta/")) < 0);
		assertTrue(sorter.compare(new MediaVo(1, "Beta", "b.mp3", 0, 0, "/b.mp3"), new MediaVo(2, "alpha", "a.mp3", 0, 0, "/a.mp3")) > 0);
		assertTrue(sorter.compare(new RepeatVo(2000, 3000, "", false), new RepeatVo(1000, 9000, "", false)) > 0);
		assertTrue(sorter.compare(new RepeatVo(1000, 3000, "", false), new RepeatVo(2000, 2500, "", false)) < 0);
		assertEquals(0, sorter.compare(new RepeatVo(1000, 3000, "b", false), new RepeatVo(1000, 2500, "a", false)));
	}
}
