// Stand-in for android.support.v4.widget.SwipeRefreshLayout (support library; not served on Maven
// Central in a version that has it). Holds one scrolling child. Pulling down while the child is
// at its top, far enough, starts a refresh: the spinner shows and OnRefreshListener.onRefresh is
// called; setRefreshing(false) hides the spinner again. A disabled layout ignores pulls.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The spinner here is a fixed blue arc near the top edge that grows with the pull and stands still
 * at three quarters of a circle while refreshing, unlike the library, whose spinner moves down
 * with the finger and turns while refreshing; this class also extends FrameLayout where the
 * library's extends ViewGroup.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Pull distance that starts a refresh. */
    private static final int TRIGGER_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private float pullDistance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
            pullDistance = 0;
            return false;
        }
        if (!isEnabled() || refreshing || childCanScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                pulling = true;
            }
            return pulling;
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            pullDistance = 0;
            return !childCanScrollUp();
        case MotionEvent.ACTION_MOVE:
            pullDistance = Math.max(0, ev.getY() - downY);
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
            pulling = false;
            boolean start = pullDistance >= TRIGGER_DP * getResources().getDisplayMetrics().density;
            pullDistance = 0;
            invalidate();
            if (start) {
                setRefreshing(true);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
            return true;
        default:
            pulling = false;
            pullDistance = 0;
            invalidate();
            return true;
        }
    }

    private boolean childCanScrollUp() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float sweep;
        if (refreshing) {
            sweep = 270;
        } else if (pullDistance > 0) {
            sweep = Math.min(1f, pullDistance / (TRIGGER_DP * density)) * 270;
        } else {
            return;
        }
        float r = 12 * density;
        float cx = getWidth() / 2f;
        float cy = 24 * density;
        arc.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arc, -90, sweep, false, paint);
    }
}
