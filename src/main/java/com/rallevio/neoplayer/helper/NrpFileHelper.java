/*
 * Keeps the A-B ranges of one audio file in a text file whose name is the audio path with EXT
 * added. checkNrpFile creates an empty file only when none exists. readNrp parses each non-empty
 * line and returns the ranges sorted with VoSorter, and writeNrp replaces the whole file with the
 * given list. I/O errors are printed and swallowed, so a read that fails partway returns the
 * ranges parsed before the failure, still sorted.
 */
package com.rallevio.neoplayer.helper;

import com.rallevio.neoplayer.bean.RepeatVo;
import com.rallevio.neoplayer.util.VoSorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Saved A-B ranges of one audio file, kept beside it in "<audio path>.nrp": one range a line as
 * "A,B,star,title". The title comes last, so it may hold commas.
 */
public class NrpFileHelper {
	private static final String EXT = ".nrp";
	private static final String CHARSET = "UTF-8";

	public static void checkNrpFile(String audioPath) {
		File file = new File(audioPath + EXT);
		try {
			if (!file.exists()) file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<RepeatVo> readNrp(String audioPath) {
		ArrayList<RepeatVo> list = new ArrayList<RepeatVo>();
		if (audioPath == null) return list;

		File file = new File(audioPath + EXT);
		if (!file.exists()) return list;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) continue;
				// A limit of 4 keeps later commas in the title: "1000,2000,true,a, b" splits into
				// 1000, 2000, true and "a, b".
				String[] f = line.split(",", 4);
				list.add(new RepeatVo(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[3], Boolean.parseBoolean(f[2])));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		Collections.sort(list, new VoSorter());
		return list;
	}

	public static void writeNrp(String audioPath, ArrayList<RepeatVo> list) {
		if (audioPath == null) return;

		// Opening the stream truncates the file, so the list must hold every range that should be
		// kept.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(audioPath + EXT), CHARSET)) {
			for (RepeatVo vo : list) {
				writer.write(vo.repeatA + "," + vo.repeatB + "," + vo.bStar + "," + vo.title + "\n");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
