/*
 * Builds the bottom tab bar of the main page and switches the child fragment shown above it.
 * onCreateView stores this instance and the tab array in static fields, then adds one clickable
 * item per tab, tagged with its index. onActivityCreated shows tab 0. selectTab hides the current
 * child fragment, then adds or shows the chosen one and recolours every item; changeTips sets the
 * badge on one item.
 */
package com.quaralia.mobileoa.frgs;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.tab.Tab;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileoa.actys.MOABaseFragment;

/**
 * 主页面底部页签：页签来自IMChatUtil.getTabItems()，点击页签切换显示对应的Fragment
 */
public class FrmMainTabbarFragment extends Fragment implements View.OnClickListener {

    /**
     * 当前页签栏，供各页面修改页签上的提示数字
     */
    public static FrmMainTabbarFragment mainTabbarFragment;
    /**
     * Filled in onCreateView. Entry i belongs to the i-th child of tabLayout, because items are
     * added in array order.
     */
    public static Tab[] tabModels;

    LinearLayout tabLayout;
    /**
     * Stays -1 until the first selectTab, so that first call has nothing to hide.
     */
    int currentIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainTabbarFragment = this;
        tabModels = IMChatUtil.getTabItems();
        View view = inflater.inflate(R.layout.frm_maintabbar_layout, container, false);
        tabLayout = (LinearLayout) view.findViewById(R.id.frm_maintabbar_tabs);
        for (int i = 0; i < tabModels.length; i++) {
            View item = inflater.inflate(R.layout.frm_maintabbar_item, tabLayout, false);
            ((TextView) item.findViewById(R.id.frm_maintabbar_title)).setText(tabModels[i].title);
            // onClick reads this tag back as an Integer to pick the tab.
            item.setTag(i);
            item.setOnClickListener(this);
            tabLayout.addView(item);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectTab(0);
    }

    @Override
    public void onClick(View v) {
        selectTab((Integer) v.getTag());
    }

    /**
     * 显示第index个页签的页面，第一次显示时添加，以后显示时通知页面onVisible
     */
    public void selectTab(int index) {
        // Tapping the tab already shown does nothing, and its fragment gets no onVisible call.
        if (index == currentIndex) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (currentIndex >= 0) {
            transaction.hide(tabModels[currentIndex].fragment);
        }
        Fragment fragment = tabModels[index].fragment;
        // This is read before the transaction, so a fragment added by this call gets no onVisible.
        // E.g. going from tab 0 to unseen tab 2 hides 0 and adds 2. Going back to 0 then hides 2,
        // shows 0 and calls onVisible on it.
        boolean added = fragment.isAdded();
        if (added) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.frm_maintabbar_content, fragment);
        }
        transaction.commit();
        for (int i = 0; i < tabModels.length; i++) {
            View item = tabLayout.getChildAt(i);
            ((ImageView) item.findViewById(R.id.frm_maintabbar_icon)).setImageResource(
                    i == index ? tabModels[i].iconSelected : tabModels[i].iconNormal);
            ((TextView) item.findViewById(R.id.frm_maintabbar_title)).setTextColor(getResources().getColor(
                    i == index ? R.color.moa_blue : R.color.moa_text_grey));
        }
        currentIndex = index;
        if (added && fragment instanceof MOABaseFragment) {
            ((MOABaseFragment) fragment).onVisible();
        }
    }

    /**
     * 页签提示数字，空或"0"时隐藏；index不是页签（如没有微消息时的-1）时不处理
     */
    public void changeTips(int index, String tips) {
        // The index is checked against the items actually shown, so -1 or an index past the last
        // tab is ignored.
        if (index < 0 || index >= tabLayout.getChildCount()) {
            return;
        }
        TextView tipsView = (TextView) tabLayout.getChildAt(index).findViewById(R.id.frm_maintabbar_tips);
        // E.g. null, "" or "0" hides the badge, while "5" shows 5.
        if (TextUtils.isEmpty(tips) || "0".equals(tips)) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(tips);
        }
    }
}
