/*
 * Shows picked people as tappable "name ×" spans and keeps three parallel lists of names, guids
 * and department guids. setUsers copies the lists and rebuilds the whole text. Tapping a span
 * calls removeUser, which drops that index from all three lists, rebuilds through setUsers, and
 * then notifies the host Context if it implements EpointEditTextCallBack.
 */
package com.quaralia.mobileoa.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选人员显示框：每个人员显示为"姓名 ×"，点击人员将其移除，并通知所在页面(EpointEditTextCallBack)
 */
public class EpointEditTextView extends TextView {

    public interface EpointEditTextCallBack {
        void removeUser(EpointEditTextView v);
    }

    /**
     * 标记所属的选人项
     */
    public String EETTAG;

    /**
     * Kept index-aligned: position i of names, guids and dps is the same person, so every change
     * must touch all three lists.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> guids = new ArrayList<String>();
    private List<String> dps = new ArrayList<String>();

    public EpointEditTextView(Context context) {
        super(context);
    }

    public EpointEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置人员（姓名、guid、部门guid一一对应），有人员时显示
     */
    public void setUsers(List<String> names, List<String> guids, List<String> dps) {
        // Copies are taken so later removals leave the caller's lists untouched; this is also what
        // lets removeUser pass these same fields back in.
        this.names = new ArrayList<String>(names);
        this.guids = new ArrayList<String>(guids);
        this.dps = new ArrayList<String>(dps);
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < this.names.size(); i++) {
            // Each span captures its own index, and any removal rebuilds every span, so the
            // captured indexes match the current lists.
            final int index = i;
            int start = text.length();
            text.append(this.names.get(i)).append(" ×");
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    removeUser(index);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("  ");
        }
        setText(text);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setVisible(!this.guids.isEmpty());
    }

    private void removeUser(int index) {
        names.remove(index);
        guids.remove(index);
        dps.remove(index);
        setUsers(names, guids, dps);
        if (getContext() instanceof EpointEditTextCallBack) {
            ((EpointEditTextCallBack) getContext()).removeUser(this);
        }
    }

    public List<String> getGuidList() {
        return guids;
    }

    public List<String> getNameList() {
        return names;
    }

    public List<String> getDpList() {
        return dps;
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
