package com.rallevio.neoplayer.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Formats a length in ms, given as a Date or a Number, as total minutes and seconds: 65000 ms is
 * 01:05 and an hour and five seconds is 60:05, in any time zone.
 */
public class TimeFormat extends Format {

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		long ms = obj instanceof Date ? ((Date) obj).getTime() : ((Number) obj).longValue();
		// Hours are not split off: 3725000 ms is 62 min 5 s and shows as 62:05.
		return toAppendTo.append(String.format("%02d:%02d", ms / 60000, ms / 1000 % 60));
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}
}
