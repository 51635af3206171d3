// Stand-in for com.swipemenulistview.SwipeMenuCreator (a vendored swipe-menu list library, not
// on any registry): fills the menu a SwipeMenuListView row shows when swiped.
package com.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
