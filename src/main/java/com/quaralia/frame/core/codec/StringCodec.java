/*
 * Encodes text as single-line Base64 of its UTF-8 bytes, e.g. "ab" gives "YWI="; Java always
 * supports UTF-8, so the catch does not run.
 */
package com.quaralia.frame.core.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 请求中的文本编码：UTF-8 文本的 Base64（不换行）
 */
public class StringCodec {

	public static String encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
