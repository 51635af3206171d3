/*
 * A panel that lets the user pick emoticons from a grid and edits an attached IMEmoticonsEditText.
 * A grid click inserts the chosen emote code at the cursor. The delete button removes either a
 * whole [EM]n[/EM] token ending at the cursor or a single character. Tab changes swap the grid
 * adapter and flip isDefaultTab, which tells onItemClick which code list a grid position indexes.
 * setEditText must be called first; until then both handlers return without doing anything.
 */
package com.quaralia.mobileim.commonview;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.quaralia.frame.R;
import com.quaralia.mobileim.adapter.EmoteAdapter;
import com.quaralia.mobileim.storage.EmoticonData;

/**
 * @title 表情输入面板
 */
public class IMEmoteInputView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private GridView emoteGrid;
    private RadioGroup tabGroup;
    private ImageView deleteButton;

    /**
     * Stays null until setEditText is called; onClick and onItemClick check it and do nothing
     * while it is null.
     */
    private IMEmoticonsEditText editText;
    private EmoticonData emoticonData;
    private EmoteAdapter defaultAdapter, emojiAdapter;
    /**
     * Must match the adapter shown in the grid, because onItemClick picks its code list by this
     * flag; init and onCheckedChanged update both together.
     */
    private boolean isDefaultTab;

    public IMEmoteInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IMEmoteInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMEmoteInputView(Context context) {
        super(context);
        init();
    }

    /**
     * Each constructor calls this. The layout must be inflated into this view before the
     * findViewById lookups, or they find nothing.
     */
    public void init() {
        emoticonData = EmoticonData.getInstance();
        inflate(getContext(), R.layout.im_chatting_emotionbar, this);

        emoteGrid = (GridView) findViewById(R.id.emotionbar_gv_display);
        tabGroup = (RadioGroup) findViewById(R.id.emotionbar_rg_inner);
        deleteButton = (ImageView) findViewById(R.id.emotionbar_iv_delete);

        emoteGrid.setOnItemClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
        deleteButton.setOnClickListener(this);

        // The adapter is built from defaultEmoteCodes, so grid position i lines up with
        // defaultEmoteCodes.get(i) in onItemClick.
        defaultAdapter = new EmoteAdapter(getContext(), emoticonData.defaultEmoteCodes, emoticonData.emoteResourceIds);
        emoteGrid.setAdapter(defaultAdapter);

        isDefaultTab = true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves both the adapter and the flag unchanged.
        if (R.id.emotionbar_rb_default == checkedId) {
            emoteGrid.setAdapter(defaultAdapter);
            isDefaultTab = true;
        } else if(R.id.emotionbar_rb_emoji == checkedId) {
            emoteGrid.setAdapter(emojiAdapter);
            isDefaultTab = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.emotionbar_iv_delete) {
            if (editText == null) {
                return;
            }

            // Only the selection start is used as the cursor, so a selected range is not deleted
            // as a whole.
            final int selection = editText.getSelectionStart();
            final String text = editText.getText().toString();
            // Empty text or a cursor at position 0 means there is nothing before the cursor, so
            // nothing is deleted.
            if(!TextUtils.isEmpty(text) && selection > 0) {
                final String beforeCursor = text.substring(0, selection);
                final String afterCursor = text.substring(selection, text.length());

                // The shortest token is 10 characters: 4 for "[EM]", one digit and 5 for "[/EM]".
                // Anything shorter goes straight to the single-character delete.
                if (beforeCursor.length() >= 10) {
                    if (beforeCursor.contains("[EM]") && beforeCursor.contains("[/EM]")) {
                        final String lastFiveChars = text.substring(selection - 5, selection);
                        final int lastOpenIndex = beforeCursor.lastIndexOf("[EM]");
                        // The closing tag that ends at the cursor is excluded from this search.
                        // With "[EM]1[/EM][EM]2[/EM]" and the cursor at 20, lastOpenIndex is 10
                        // and lastCloseIndex is 5, so the open tag belongs to the token being
                        // deleted.
                        final int lastCloseIndex = beforeCursor.substring(0, beforeCursor.length() - 5).lastIndexOf("[/EM]");
                        if ("[/EM]".equals(lastFiveChars) && lastOpenIndex > lastCloseIndex && lastOpenIndex != -1) {
                            // For "ab[EM]12[/EM]" with the cursor at 13, lastOpenIndex is 2 and the
                            // code is the text from 6 to 8, "12".
                            final String emoteCode = beforeCursor.subSequence(lastOpenIndex + 4, selection - 5).toString();
                            // Only codes without a leading zero pass here, and together with the
                            // next check only 1 to 74 are removed as a unit; any other code falls
                            // through to deleting one character.
                            if (emoteCode.matches("[0-9]+") && !emoteCode.startsWith("0")) {
                                final int emoteInt = Integer.parseInt(emoteCode);
                                if (emoteInt < 75 && emoteInt > 0) {
                                    // The whole token is removed and the cursor goes to where it
                                    // started. setText runs the override that rebuilds image spans
                                    // from the remaining text.
                                    editText.setText(beforeCursor.substring(0, lastOpenIndex) + afterCursor);
                                    Editable spanText = editText.getText();
                                    if (spanText instanceof Spannable) {
                                        Selection.setSelection((Spannable) spanText, lastOpenIndex);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }

                // Fallback: removes one char before the cursor and moves the cursor back by one.
                editText.setText(beforeCursor.substring(0, selection - 1) + afterCursor);
                Editable spanText = editText.getText();
                if (spanText instanceof Spannable) {
                    Selection.setSelection((Spannable) spanText, selection - 1);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String emoteText;
        if (isDefaultTab) {
            // The position indexes the code list of the current tab, so it relies on the grid's
            // adapter and isDefaultTab being in step.
            emoteText = emoticonData.defaultEmoteCodes.get(position);
        } else {
            emoteText = emoticonData.emojiCodes.get(position);
        }

        if (editText == null || TextUtils.isEmpty(emoteText)) {
            return;
        } else {
            int selection = editText.getSelectionStart();
            // insert changes the editor's buffer in place. Passing it back through setText makes
            // the override turn codes into image spans. The cursor then goes after the inserted
            // code: a 10-char code inserted at 3 leaves the cursor at 13.
            Editable bufferText = editText.getText().insert(selection, emoteText);
            editText.setText(bufferText);
            Editable textWithEmotes = editText.getText();
            if (textWithEmotes instanceof Spannable) {
                Selection.setSelection((Spannable) textWithEmotes, selection + emoteText.length());
            }
        }
    }

    public void setEditText(IMEmoticonsEditText editText) {
        this.editText = editText;
    }
}
