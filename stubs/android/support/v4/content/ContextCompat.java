// Stand-in for android.support.v4.content.ContextCompat (support library; the served support-v4 r7
// has no ContextCompat). Only getColor, read from the context's resources and theme.
package android.support.v4.content;

import android.content.Context;

/**
 * Needs API 23; ContextCompat falls back below it.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }
}
