// Stand-in for com.makeramen.RoundedImageView (roundedimageview 1.x; served only as an aar whose
// constructors need its own R). An ImageView that shows its image clipped to a circle/oval, as
// the app's head photos are shown.
package com.makeramen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always clips to an oval here, unlike the library, which is oval only when set to be.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addOval(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
