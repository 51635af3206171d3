/*
 * Finds the first element with a given tag by regex instead of parsing the XML.
 */
package com.quaralia.frame.core.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从 XML 文本中取第一个指定节点的内容
 */
public class XmlUtil {

	/**
	 * 节点的值：没有子节点时为解码后的文本，有子节点时为其中的 XML；找不到时返回 ""
	 */
	public static String getNodeValue(String xml, String tag) {
		String content = getNodeContent(xml, tag);
		if (content.indexOf('<') != -1) {
			return content;
		}
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
		return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * 节点内部的 XML 原文，找不到时返回 ""
	 */
	public static String getNodeContent(String xml, String tag) {
		if (xml == null) {
			return "";
		}
		Matcher matcher = Pattern.compile(
				"<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">",
				Pattern.DOTALL).matcher(xml);
		// Group 2 is the text between the first opening tag, with or without attributes, and the
		// nearest closing tag after it.
		return matcher.find() ? matcher.group(2) : "";
	}
}
