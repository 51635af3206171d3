/*
 * Shows a small popup with two buttons near an anchor view and reports taps to an
 * IconClickListener, 1 for attach and 0 for step. The PopupWindow is built on the first show and
 * then reused, and showOrDismiss toggles it.
 */
package com.quaralia.mobileoa.frgs;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.utils.DensityHelper;

public class MOATodoOperateMenu implements View.OnClickListener {
    Activity activity;
    String[] titles;
    PopupWindow pop;
    View anchor;
    Button btn_attach, btn_step;
    IconClickListener iconClickListener;
    int itemHeight;
    int xOffset;

    public MOATodoOperateMenu(Activity activity, View anchor, String[] titles, IconClickListener iconClickListener) {
        this.activity = activity;
        this.anchor = anchor;
        this.titles = titles;
        this.iconClickListener = iconClickListener;
        // Converted from dp once here; show multiplies itemHeight by 10 for the vertical offset.
        itemHeight = DensityHelper.dip2px(activity, 10.0F);
        xOffset = DensityHelper.dip2px(activity, 5.0F);
    }

    /**
     * Does nothing before the first show or while the popup is hidden.
     */
    public void dismiss() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }

    public boolean isShowing() {
        return pop.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Closes the popup first, then reports 1 for attach or 0 for step; a tap on any other view
        // only closes it.
        dismiss();
        if (v == btn_attach) {
            iconClickListener.iconClick(1);
        } else if (v == btn_step) {
            iconClickListener.iconClick(0);
        }
    }

    public void show() {
        if (pop == null) {

            View cview = LayoutInflater.from(activity).inflate(R.layout.moa_todo_pop,
                    null);
            btn_attach = (Button) cview.findViewById(R.id.btn_operatemenu_attach);
            btn_step = (Button) cview.findViewById(R.id.btn_operatemenu_step);
            btn_attach.setOnClickListener(this);
            btn_step.setOnClickListener(this);
            // The attach button shows unless titles is null or has exactly one entry, so two
            // titles show it; INVISIBLE keeps its space, so the layout does not shift.
            if (titles != null && titles.length != 1) {
                btn_attach.setVisibility(View.VISIBLE);
            } else {
                btn_attach.setVisibility(View.INVISIBLE);
            }

            pop = new PopupWindow(cview, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            pop.setTouchable(true);
            // The popup is focusable, and a background drawable is set so that outside touches and
            // the back key can close it.
            pop.setBackgroundDrawable(new BitmapDrawable());
        }
        if (!pop.isShowing()) {

            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            // Placed in window coordinates 5dp to the right of the anchor's left edge and 100dp
            // (10dp times 10) above its top, so it opens above the anchor.
            pop.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + xOffset, location[1] - itemHeight * 10);
        }
    }

    public void showOrDismiss() {
        // pop is checked first because isShowing reads it directly, and it stays null until the
        // first show.
        if (pop != null && isShowing()) {
            dismiss();
        } else {
            show();
        }
    }
}
