/*
 * Turns Chinese text into lowercase, toneless pinyin one char at a time through pinyin4j; both
 * public methods share convert and differ only in keeping the whole syllable or just its first
 * letter.
 */
package com.quaralia.frame.core.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、不带声调），非汉字原样保留
 */
public class PinyinUtils {

	/**
	 * 全拼，如 "张三" → "zhangsan"
	 */
	public static String toPinyin(String text) {
		return convert(text, false);
	}

	/**
	 * 拼音首字母，如 "张三" → "zs"
	 */
	public static String toPinyinInitials(String text) {
		return convert(text, true);
	}

	private static String convert(String text, boolean initialsOnly) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// Non-Chinese characters give no readings and are copied as they are; a format
			// exception also leaves the char unchanged.
			if (pinyins == null || pinyins.length == 0) {
				sb.append(c);
			} else if (initialsOnly) {
				// Only the first letter of the first reading is kept, so "张" gives "z", not "zh".
				sb.append(pinyins[0].charAt(0));
			} else {
				sb.append(pinyins[0]);
			}
		}
		return sb.toString();
	}
}
