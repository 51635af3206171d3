// Stand-in for com.swipemenulistview.SwipeMenu (a vendored swipe-menu list library, not on any
// registry): the buttons one SwipeMenuListView row shows when swiped, in the order added; their
// order gives the index passed to onMenuItemClick.
package com.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final Context context;
    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    SwipeMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public void clearMenuItems() {
        items.clear();
    }
}
