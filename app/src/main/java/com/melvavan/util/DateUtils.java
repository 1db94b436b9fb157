/*
 * Formats and converts date-time text. Each call builds its own SimpleDateFormat, so no formatter
 * is shared between calls.
 */
package com.melvavan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class DateUtils {
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String date2String(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 本机时区的时间"yyyy-MM-dd HH:mm:ss"，换成同一时刻在zoneId时区的时间；无法解析时原样返回 */
	public static String string2TimezoneDefault(String time, String zoneId) {
		try {
			// Parsing uses the device's default zone and formatting uses zoneId. For example, a
			// device at UTC+8 turns 08:00:00 into 00:00:00 for zoneId "UTC", and the date part
			// moves back a day when the shift crosses midnight.
			Date date = new SimpleDateFormat(TIME_PATTERN).parse(time);
			SimpleDateFormat zoned = new SimpleDateFormat(TIME_PATTERN);
			zoned.setTimeZone(TimeZone.getTimeZone(zoneId));
			return zoned.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}
}
