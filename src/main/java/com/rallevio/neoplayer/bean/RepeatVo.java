package com.rallevio.neoplayer.bean;

/**
 * One saved A-B range of an audio file, in milliseconds.
 */
public class RepeatVo {
	public int repeatA;
	public int repeatB;
	public String title;
	public boolean bStar;

	/**
	 * Nothing here checks that A comes before B; bStar marks a range as starred.
	 */
	public RepeatVo(int repeatA, int repeatB, String title, boolean bStar) {
		this.repeatA = repeatA;
		this.repeatB = repeatB;
		this.title = title;
		this.bStar = bStar;
	}
}
