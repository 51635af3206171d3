/*
 * Helpers for timestamps written as "yyyy-MM-dd HH:mm:ss": the current time, labels for today,
 * yesterday and the day before, a check whether two timestamps are more than 60 seconds apart, a
 * compact stamp, and the previous calendar day. Dates are compared by string equality on the part
 * before the space. Inputs must therefore use the same zero-padded yyyy-MM-dd form as
 * getCurrentTime.
 */
package com.quaralia.mobileim.storage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ClassName: DateUtils <br/>
 * Description: 时间工具类
 */
public class DateUtils {

	/**
	 * Uses the device's default time zone and locale.
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Null becomes "". Today's timestamps keep only the time. Yesterday and the day before get a
	 * label plus the time. Older timestamps are returned unchanged.
	 */
	public static String formatDisplayTime(String transTime) {
		if (transTime == null) {
			transTime = "";
		} else {
			String transDate = transTime.split(" ")[0];

			String now = getCurrentTime();
			String currentDate = now.split(" ")[0];
			String yesterday = getPreviousDay(currentDate);
			String dbyesterday = getPreviousDay(yesterday);

			if (transDate.equals(currentDate)) {
				transTime = transTime.split(" ")[1];
			} else if (yesterday.equals(transDate)) {
				transTime = "昨天 " + transTime.split(" ")[1];
			} else if (dbyesterday.equals(transDate)) {
				transTime = "前天 " + transTime.split(" ")[1];
			}
		}
		return transTime;

	}

	/**
	 * True when the dates differ, or when the times of day are more than 60 seconds apart in
	 * either order. 10:00:00 and 10:01:00 give 60, which is inside; 10:01:01 gives 61, which is
	 * outside.
	 */
	public static boolean isOutsideWindow(String laterTimeStr, String earilyTimeStr) {
		boolean isOutsideWindow = false;
		if (laterTimeStr.split(" ")[0].equals(earilyTimeStr.split(" ")[0])) {
			int laterTime = Integer.parseInt(laterTimeStr.split(" ")[1].split(":")[0]) * 3600
					+ Integer.parseInt(laterTimeStr.split(" ")[1].split(":")[1]) * 60
					+ Integer.parseInt(laterTimeStr.split(" ")[1].split(":")[2]);
			int earilyTime = Integer.parseInt(earilyTimeStr.split(" ")[1].split(":")[0]) * 3600
					+ Integer.parseInt(earilyTimeStr.split(" ")[1].split(":")[1]) * 60
					+ Integer.parseInt(earilyTimeStr.split(" ")[1].split(":")[2]);
			int second = laterTime - earilyTime;
			if (second > 60 || second < -60) {
				isOutsideWindow = true;
			}
		} else {
			isOutsideWindow = true;
		}
		return isOutsideWindow;
	}

	/**
	 * 
	 * getCompactTimestamp:(紧凑型时间戳)
	 *
	 */
	public static String getCompactTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Today keeps only the time, yesterday and the day before get a label alone, and older
	 * timestamps keep only the date. Null or text without a space is returned as is.
	 */
	public static String getShortDisplayDate(String transTime) {
		if (transTime != null && transTime.contains(" ")) {
			String transDate = transTime.split(" ")[0];

			String now = getCurrentTime();
			String currentDate = now.split(" ")[0];
			String yesterday = getPreviousDay(currentDate);
			String dbyesterday = getPreviousDay(yesterday);

			if (transDate.equals(currentDate)) {
				transTime = transTime.split(" ")[1];
			} else if (yesterday.equals(transDate)) {
				transTime = "昨天 ";
			} else if (dbyesterday.equals(transDate)) {
				transTime = "前天 ";
			} else {
				transTime = transTime.split(" ")[0];
			}
		}
		return transTime;
	}

	public static String getPreviousDay(String currentDate) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = df.parse(currentDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.setTime(date);
		// Setting the day to one less relies on Calendar's lenient rolling, so day 1 becomes the
		// last day of the previous month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
		return df.format(calendar.getTime());
	}

}
