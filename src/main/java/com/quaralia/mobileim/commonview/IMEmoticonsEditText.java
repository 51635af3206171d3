/*
 * An EditText that shows emote codes as images and grows with its text. Every non-empty setText
 * first runs the text through insertEmoteSpans. That builds a pattern matching all codes in
 * EmoticonData and puts an ImageSpan, scaled to the line height, over each match that has a
 * resource id. onTextChanged grows this view and the companion bottomLayout by one text line per
 * line up to seven, measured from baseline heights read once after layout. setBottomLayout must be
 * called before text changes reach measureHeights, which reads bottomLayout. Paste is routed
 * through setText so pasted codes become images too.
 */
package com.quaralia.mobileim.commonview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.storage.EmoticonData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @title 处理表情显示的EditText
 */

public class IMEmoticonsEditText extends EditText {
    /**
     * Latches true on the first successful measureHeights; the baseline heights are not read again
     * after that.
     */
    private boolean                      heightsMeasured = false;
    private LinearLayout                 bottomLayout;

    private EmoticonData                 emoticonData;

    /**
     * Single-line baseline heights of this view and of bottomLayout; each extra line is added on
     * top of these.
     */
    private double                       viewHeight;
    private double                       layoutHeight;

    public IMEmoticonsEditText(Context context) {
        super(context);
        emoticonData = EmoticonData.getInstance();
    }

    public IMEmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        emoticonData = EmoticonData.getInstance();
    }

    public IMEmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        emoticonData = EmoticonData.getInstance();
    }

    /**
     * Spans are set on a copy of the text. Matches without a resource id stay plain text. Any
     * exception returns the original text with no images.
     */
    private CharSequence insertEmoteSpans(CharSequence text) {
        try {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            Matcher matcher = buildEmotePattern().matcher(text);
            int emoteCodeResourceID;
            Bitmap emoteBitmap;

            while (matcher.find()) {
                // group() is the full matched code, which is the key into emoteResourceIds.
                if (emoticonData.emoteResourceIds.containsKey(matcher.group())) {// group()内容为匹配到的emote代码(如[EM]1[/EM])
                    emoteCodeResourceID = emoticonData.emoteResourceIds.get(matcher.group());
                    emoteBitmap = BitmapFactory.decodeResource(getResources(), emoteCodeResourceID);
                    // Scaled to a square of the line height so the image fits in one text line.
                    emoteBitmap = Bitmap.createScaledBitmap(emoteBitmap, getLineHeight(), getLineHeight(), true);
                    if (emoteBitmap != null) {
                        // 将emote代码替换为对应表情图片
                        sb.setSpan(new ImageSpan(getContext(), emoteBitmap), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return sb;
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Pattern.quote makes bracket characters in codes match literally. When one code is a prefix
     * of another, the alternative listed earlier in allEmoteCodes wins at that position. With an
     * empty list the character replaced is the "(" itself, Pattern.compile fails on ")", and
     * insertEmoteSpans returns the text unchanged.
     */
    private Pattern buildEmotePattern() {

        // 生成匹配所有表情代码的正则表达式,形如(\Q代码1\E|\Q代码2\E|...)
        StringBuilder patternString = new StringBuilder(emoticonData.allEmoteCodes.size() * 3);
        patternString.append('(');
        for (int i = 0; i < emoticonData.allEmoteCodes.size(); i++) {
            patternString.append(Pattern.quote(emoticonData.allEmoteCodes.get(i)));
            patternString.append('|');
        }
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    /**
     * Returns true only once both heights are positive, that is after layout; until then
     * onTextChanged tries again on each change.
     */
    public boolean measureHeights() {
        viewHeight = getHeight();
        layoutHeight = bottomLayout.getHeight();
        return viewHeight > 0 && layoutHeight > 0;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        int PADDING_LINE = 7;
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        int lineCount = getLineCount();
        // Caps the counted lines at PADDING_LINE, so the view stops growing after seven lines.
        int newLineCount = lineCount <= PADDING_LINE ? lineCount : PADDING_LINE;

        // Zero lines, as before layout, skips any resizing.
        if (newLineCount <= 0) {
            return;
        }

        if (!heightsMeasured)
            heightsMeasured = measureHeights();

        if (heightsMeasured) {
            if (newLineCount > 1) {
                Paint.FontMetrics fm = getPaint().getFontMetrics();
                // Each extra line adds ceil(descent - ascent). For 3 lines, a textHeight of 20 and
                // a viewHeight of 50, the view becomes 90 and bottomLayout grows by 40.
                double textHeight = Math.ceil(fm.descent - fm.ascent);
                double newViewHeight = viewHeight + ((newLineCount - 1) * textHeight);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (layoutHeight + ((newLineCount - 1) * textHeight)));
                bottomLayout.setLayoutParams(p);
                this.getLayoutParams().height = (int) (newViewHeight);
            } else {
                // Back to one line: both the view and bottomLayout return to their measured
                // baseline heights.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) layoutHeight);
                bottomLayout.setLayoutParams(p);
                this.getLayoutParams().height = (int) (viewHeight);
            }
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                // Clipboard text is appended at the end of the text whatever the cursor or
                // selection. Returning true stops the default paste from also running.
                String text = getText() + IMChatUtil.getClipboardText(getContext());
                setText(text);
                return true;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setBottomLayout(LinearLayout bottomLayout) {
        this.bottomLayout = bottomLayout;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null or empty text skips building spans.
        if (!TextUtils.isEmpty(text)) {
            super.setText(insertEmoteSpans(text), type);
        } else {
            super.setText(text, type);
        }
    }
}
