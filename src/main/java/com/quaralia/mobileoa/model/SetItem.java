/*
 * Settings list row pairing a title and tip text with the SetItemClickListener to run for it; the
 * constructor fills all three public fields.
 */
package com.quaralia.mobileoa.model;

/**
 * 设置列表项
 */
public class SetItem {
    public String title;
    public String tips;
    public SetItemClickListener listener;

    public SetItem(String title, String tips, SetItemClickListener listener) {
        this.title = title;
        this.tips = tips;
        this.listener = listener;
    }

    public interface SetItemClickListener {
        void click();
    }
}
