/*
 * TextView whose setRichText parses an HTML string with Html.fromHtml and shows the resulting
 * styled text; the constructors add nothing to TextView.
 */
package com.quaralia.mobileoa.utils;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示HTML内容的TextView
 */
public class RichText extends TextView {

    public RichText(Context context) {
        super(context);
    }

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichText(String html) {
        setText(Html.fromHtml(html));
    }
}
