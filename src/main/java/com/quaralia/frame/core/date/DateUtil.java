package com.quaralia.frame.core.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 按格式解析，无法解析时返回 null
	 */
	public static Date parse(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 中的日期部分，如 "2015-03-02"
	 */
	public static String getDate(String datetime) {
		int space = datetime.indexOf(' ');
		return space == -1 ? datetime : datetime.substring(0, space);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 中的时分，如 "09:30"；没有时间部分时返回 ""
	 */
	public static String getTime(String datetime) {
		int space = datetime.indexOf(' ');
		if (space == -1) {
			return "";
		}
		String time = datetime.substring(space + 1).trim();
		int second = time.indexOf(':', time.indexOf(':') + 1);
		return second == -1 ? time : time.substring(0, second);
	}
}
