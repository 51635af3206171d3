// Stand-in for android.support.v4.widget.DrawerLayout (support library; not served on Maven
// Central in a version that has it). The first child is the content; children with a horizontal
// layout_gravity (left/start, right/end) are drawers drawn over the content while open. A drag
// from a screen edge opens that side's drawer and a tap beside an open drawer closes it, unless
// the side is locked.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Drawers here appear and vanish at once by switching their visibility, unlike the library, which
 * slides them with a drag helper and dims the content behind an open drawer; an edge drag here
 * opens the whole drawer as soon as it passes the touch slop instead of following the finger, and
 * drawers are found by the gravity in FrameLayout layout params, since this class extends
 * FrameLayout where the library's extends ViewGroup.
 */
public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /** Width of the strip at each side where a drag may start to open a drawer. */
    private static final int EDGE_DP = 20;

    private int lockLeft = LOCK_MODE_UNLOCKED;
    private int lockRight = LOCK_MODE_UNLOCKED;
    private float downX;
    private int edgeSide;
    private boolean tapOutsideOpen;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if (sideOf(child) != 0) {
            child.setVisibility(View.GONE);
        }
    }

    /**
     * A gravity with no matching drawer does nothing here in openDrawer and closeDrawer, whereas
     * the library's methods throw IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(absolute(gravity));
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(absolute(gravity));
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        int side = absolute(edgeGravity);
        if (side == Gravity.LEFT) {
            lockLeft = lockMode;
        } else if (side == Gravity.RIGHT) {
            lockRight = lockMode;
        }
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawer(side);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            edgeSide = 0;
            tapOutsideOpen = false;
            View open = openDrawer();
            if (open != null) {
                // A touch beside the open drawer closes it, unless that side is locked.
                if (!(downX >= open.getLeft() && downX < open.getRight())
                        && lockOf(sideOf(open)) == LOCK_MODE_UNLOCKED) {
                    tapOutsideOpen = true;
                    return true;
                }
                return false;
            }
            float edge = EDGE_DP * getResources().getDisplayMetrics().density;
            if (downX < edge && findDrawer(Gravity.LEFT) != null && lockLeft == LOCK_MODE_UNLOCKED) {
                edgeSide = Gravity.LEFT;
            } else if (downX > getWidth() - edge && findDrawer(Gravity.RIGHT) != null
                    && lockRight == LOCK_MODE_UNLOCKED) {
                edgeSide = Gravity.RIGHT;
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            return edgeSide != 0 && draggedInward(ev.getX());
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            return tapOutsideOpen || edgeSide != 0;
        case MotionEvent.ACTION_MOVE:
            if (edgeSide != 0 && draggedInward(ev.getX())) {
                openDrawer(edgeSide);
                edgeSide = 0;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (tapOutsideOpen) {
                View open = openDrawer();
                if (open != null) {
                    closeDrawer(sideOf(open));
                }
            }
            tapOutsideOpen = false;
            edgeSide = 0;
            return true;
        default:
            tapOutsideOpen = false;
            edgeSide = 0;
            return true;
        }
    }

    private boolean draggedInward(float x) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return edgeSide == Gravity.LEFT ? x - downX > slop : downX - x > slop;
    }

    private int lockOf(int side) {
        return side == Gravity.LEFT ? lockLeft : lockRight;
    }

    private View openDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (sideOf(child) != 0 && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    private View findDrawer(int side) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (sideOf(child) == side) {
                return child;
            }
        }
        return null;
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for the content. */
    private int sideOf(View child) {
        if (!(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return 0;
        }
        int g = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        return g == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY ? 0 : absolute(g);
    }

    private int absolute(int gravity) {
        int g = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.LEFT || g == Gravity.RIGHT ? g : 0;
    }
}
