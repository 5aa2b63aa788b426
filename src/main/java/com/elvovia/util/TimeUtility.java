/*
 * Formats and compares millisecond timestamps, using DateUtils for phrases relative to a given now
 * and SimpleDateFormat in the default time zone for current date strings.
 */
package com.elvovia.util;

import android.text.format.DateUtils;

import com.androidquery.util.AQUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtility {
	
	/**
	 * Zwraca true, jezeli czas <code>time</code> jest mniejszy niz aktualna
	 * data i wiec wygasl.
	 * @param time timestamp w milisekundach
	 * @return
	 */
	public static boolean expired(long time)
	{
		long now = System.currentTimeMillis();
		AQUtility.debug("now", now);
		// A time equal to now already counts as expired.
		return now >= time;
	}

	/**
	 * Standardowy format czasu. Zwraca <code>Unknown</code> jezeli podane <code>time</code> <= 0.
	 */
	public static String format(long time)
	{
		// Zero or negative times are treated as unset.
		if(time <= 0 )return "Unknown";
		return (new Date(time)).toString();
	}
	
	public static String formatPlayerDuration(long time) {
		// Formatted as a clock time in UTC, so no time zone shifts it: 65,000 ms gives "01:05" and
		// 3,665,000 ms gives "1:01:05".
		SimpleDateFormat sdf = new SimpleDateFormat(time >= DateUtils.HOUR_IN_MILLIS ? "H:mm:ss" : "mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(time));
	}
	
	public static CharSequence relativeSmartTime(long now, long time) {
		
		// Gaps under one day get a plain span such as "5 minutes ago"; longer ones get a date and
		// time. A future time gives a negative gap, so it takes the first branch.
		if(now - time < DateUtils.DAY_IN_MILLIS)
			return relativeTime(now, time);
		else
			return relativePreciseTime(now, time);
		
	}
	
	public static CharSequence relativeTime(long now, long time) {
		
		if(time == 0) return "";
		// Clamps the time to at least one second before now, so a present or future time reads as
		// in the past: now 10,000 and time 12,000 give t 9,000.
		long t = Math.min(now - DateUtils.SECOND_IN_MILLIS, time);
		
	    return DateUtils.getRelativeTimeSpanString(t, now, DateUtils.SECOND_IN_MILLIS, 0);
	}
	
	public static CharSequence relativePreciseTime(long now, long time) {
		
		if(time == 0) return "";
		
		long t = Math.min(now - DateUtils.SECOND_IN_MILLIS, time);

		// Reports with minute resolution and switches to an absolute date past one day; the
		// context comes from AQUtility, not the caller.
		return DateUtils.getRelativeDateTimeString(AQUtility.getContext(), t, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
	}
	
	public static CharSequence relativeSecondsTime(long now, long time) {
		
		if(time == 0) return "";
		
		long t = Math.min(now - DateUtils.SECOND_IN_MILLIS, time);

		// Same as relativePreciseTime but with seconds as the smallest unit.
		return DateUtils.getRelativeDateTimeString(AQUtility.getContext(), t, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
	}
	
	public static String getCurrentDate() {
		// Gives midnight of the current local day in the pattern yyyy-MM-dd HH:mm:ss.
		String date = getCurrentDate("yyyy-MM-dd");
		date += " 00:00:00";
		return date;
	}
	
	public static String getCurrentDate(String format) {
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();
		// Uses the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	public static String getCurrentDateTime() {
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();
		// Includes milliseconds after a dot.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(date);
	}
}
