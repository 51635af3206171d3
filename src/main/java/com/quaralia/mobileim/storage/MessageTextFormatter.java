/*
 * Renders emoticon codes inside message text as inline images in a TextView. The codes come from
 * the shared EmoticonData instance: its code list builds one alternation regex, and each match is
 * looked up in its resource-id map, decoded and scaled to the view's line height, then attached as
 * an ImageSpan.
 */
package com.quaralia.mobileim.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把消息文本中的表情代码显示为表情图片
 */
public class MessageTextFormatter {

	private Context context;
	private EmoticonData emoticonData;

	public MessageTextFormatter(Context context) {
		this.context = context;
		this.emoticonData = EmoticonData.getInstance();
	}

	public void setFormattedText(TextView textView, CharSequence text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		int size = textView.getLineHeight();
		// The pattern is rebuilt from the current code list on every call.
		Matcher matcher = buildEmotePattern(emoticonData.allEmoteCodes).matcher(text);
		while (matcher.find()) {
			Integer resId = emoticonData.emoteResourceIds.get(matcher.group());
			// A match with no mapped resource, or whose resource fails to decode, stays plain
			// text.
			Bitmap bitmap = resId == null ? null : BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
				sb.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(sb);
	}

	// 形如(\Q代码1\E|\Q代码2\E|...)
	private static Pattern buildEmotePattern(List<String> codes) {
		StringBuilder patternString = new StringBuilder("(");
		for (String code : codes) {
			patternString.append(Pattern.quote(code)).append('|');
		}
		// Turns the trailing '|' into ')': codes [a, b] give (\Qa\E|\Qb\E). Java tries
		// alternatives left to right, so list order decides between codes where one is a prefix of
		// another.
		patternString.setCharAt(patternString.length() - 1, ')');
		return Pattern.compile(patternString.toString());
	}
}
