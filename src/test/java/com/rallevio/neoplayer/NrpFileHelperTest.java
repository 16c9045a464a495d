/*
 * Round-trips ranges through the nrp file. Null or missing paths read as empty lists, and
 * checkNrpFile creates a missing file without emptying one already written. Reading sorts the
 * ranges by A and keeps a comma inside a title.
 */
package com.rallevio.neoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.helper.NrpFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class NrpFileHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rangesRoundTripAndMissingFilesReadEmpty() throws Exception {
		String audio = tmp.newFile("a.mp3").getPath();
		assertTrue(NrpFileHelper.readNrp(null).isEmpty());
		assertTrue(NrpFileHelper.readNrp(audio).isEmpty());

		NrpFileHelper.checkNrpFile(audio);
		assertTrue(new File(audio + ".nrp").exists());
		NrpFileHelper.writeNrp(audio, new ArrayList<RepeatVo>(Arrays.asList(
				new RepeatVo(5000, 9000, "two words, one comma", true), new RepeatVo(1000, 2000, "x", false))));
		// This second check must leave the written ranges in place, because it only creates a file
		// that is absent.
		NrpFileHelper.checkNrpFile(audio);

		ArrayList<RepeatVo> list = NrpFileHelper.readNrp(audio);
		assertEquals(2, list.size());
		assertEquals(1000, list.get(0).repeatA);
		RepeatVo vo = list.get(1);
		assertEquals(5000, vo.repeatA);
		assertEquals(9000, vo.repeatB);
		assertTrue(vo.bStar);
		assertEquals("two words, one comma", vo.title);
	}
}
