/*
 * Renders text holding two emote codes through MessageTextFormatter into a TextView. It then
 * checks that the characters are unchanged and that only the first code carries an ImageSpan.
 */
package com.quaralia.mobileim.storage;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.quaralia.frame.core.app.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Emote codes in a message show as pictures; other bracketed text stays text.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTextFormatterTest {

    @Test
    public void knownEmoteCodesBecomeImages() {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        new MessageTextFormatter(tv.getContext()).setFormattedText(tv, "a[EM]1[/EM]b[EM]75[/EM]");

        Spanned text = (Spanned) tv.getText();
        // The spanned text keeps every character, so the picture is laid over the code rather than
        // replacing it.
        assertEquals("a[EM]1[/EM]b[EM]75[/EM]", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        // Only one span exists: "[EM]75[/EM]" stays plain text.
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        // "[EM]1[/EM]" is 4 + 1 + 5 = 10 characters and follows the single "a". The span therefore
        // runs from 1 to 11.
        assertEquals(11, text.getSpanEnd(spans[0]));
    }
}
