// Stand-in for com.swipemenulistview.SwipeMenuListView (a vendored swipe-menu list library, not
// on any registry). A ListView whose rows, once a SwipeMenuCreator is set, slide left under a
// horizontal swipe to show the row's SwipeMenu buttons; a tap on a button calls
// OnMenuItemClickListener.onMenuItemClick(position, menu, index) and closes the row. While a row
// is being swiped, the SwipeRefreshLayout given to setSwipeRefreshLayout does not start a pull.
package com.swipemenulistview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;
import android.database.DataSetObserver;

/**
 * Moves a row by resetting its offset on every touch move and snaps it fully open or shut on
 * release, with no sliding animation; the library scrolls rows open and closed smoothly.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SWALLOW = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean refreshWasEnabled;

    private Row openRow;
    private Row touchRow;
    private int touchState;
    private float downX;
    private float downY;
    private int startOffset;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
        this.swipeRefreshLayout = layout;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            touchState = TOUCH_NONE;
            touchRow = rowAt((int) downX, (int) downY);
            if (openRow != null) {
                boolean onOpenMenu = touchRow == openRow
                        && downX >= openRow.getWidth() - openRow.offset;
                if (!onOpenMenu) {
                    // A touch anywhere but on the open row's buttons only closes that row.
                    openRow.setOffset(0);
                    openRow = null;
                    touchState = TOUCH_SWALLOW;
                    return true;
                }
            }
            return super.dispatchTouchEvent(ev);
        case MotionEvent.ACTION_MOVE:
            if (touchState == TOUCH_SWALLOW) {
                return true;
            }
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (touchState == TOUCH_NONE && touchRow != null
                    && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(dy)) {
                startSwipe(ev);
            }
            if (touchState == TOUCH_SWIPE) {
                touchRow.setOffset((int) (startOffset - dx));
                return true;
            }
            return super.dispatchTouchEvent(ev);
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (touchState == TOUCH_SWALLOW) {
                touchState = TOUCH_NONE;
                return true;
            }
            if (touchState == TOUCH_SWIPE) {
                endSwipe();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        default:
            return touchState != TOUCH_NONE || super.dispatchTouchEvent(ev);
        }
    }

    private void startSwipe(MotionEvent ev) {
        touchState = TOUCH_SWIPE;
        startOffset = touchRow.offset;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (swipeRefreshLayout != null) {
            refreshWasEnabled = swipeRefreshLayout.isEnabled();
            swipeRefreshLayout.setEnabled(false);
        }
        // The list stops treating the gesture as a press or a scroll.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (swipeListener != null) {
            swipeListener.onSwipeStart(touchRow.position);
        }
    }

    private void endSwipe() {
        touchState = TOUCH_NONE;
        Row row = touchRow;
        // Past half the menu width the row stays open, otherwise it springs back.
        if (row.offset > row.menuWidth() / 2) {
            row.setOffset(row.menuWidth());
            openRow = row;
        } else {
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(refreshWasEnabled);
        }
        if (swipeListener != null) {
            swipeListener.onSwipeEnd(row.position);
        }
    }

    private Row rowAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof Row ? (Row) child : null;
    }

    private void onMenuButton(Row row, int index) {
        row.setOffset(0);
        if (openRow == row) {
            openRow = null;
        }
        if (menuItemClickListener != null) {
            menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
    }

    /** Passes the app's adapter through, wrapping each row so it can show its menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (menuCreator == null) {
                return adapter.getView(position, convertView, parent);
            }
            Row row = convertView instanceof Row ? (Row) convertView : null;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                row = new Row(getContext(), menu);
            }
            row.setContent(content);
            row.position = position;
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /** One list row: the app's row view, with the menu buttons laid out past its right edge. */
    private class Row extends ViewGroup {
        final SwipeMenu menu;
        final LinearLayout menuView;
        View content;
        int position;
        int offset;

        Row(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.items.size(); i++) {
                menuView.addView(buttonFor(menu.items.get(i), i),
                        new LinearLayout.LayoutParams(menu.items.get(i).width,
                                LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        private View buttonFor(SwipeMenuItem item, final int index) {
            LinearLayout button = new LinearLayout(getContext());
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            if (item.icon != 0) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(item.icon);
                button.addView(icon);
            }
            if (item.title != null) {
                TextView title = new TextView(getContext());
                title.setText(item.title);
                title.setGravity(Gravity.CENTER);
                if (item.titleSize > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                }
                title.setTextColor(item.titleColor);
                button.addView(title);
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuButton(Row.this, index);
                }
            });
            return button;
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            addView(view, 0);
        }

        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.items) {
                width += item.width;
            }
            return width;
        }

        void setOffset(int value) {
            offset = Math.max(0, Math.min(menuWidth(), value));
            if (getWidth() > 0) {
                placeChildren();
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : heightMeasureSpec;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            placeChildren();
        }

        private void placeChildren() {
            int w = getWidth();
            int h = getHeight();
            content.layout(-offset, 0, w - offset, h);
            menuView.layout(w - offset, 0, w - offset + menuWidth(), h);
        }
    }
}
