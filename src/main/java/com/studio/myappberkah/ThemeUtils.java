/*
 * Static helpers with no state that read a context's theme or work out colours from packed ARGB
 * ints.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources read from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context's theme names; 0 when it names none. */
    static int resolveColor(Context context, int attrId) {
        // The TypedArray is recycled straight after the read, since these are pooled and must not
        // be kept or reused.
        TypedArray values = context.obtainStyledAttributes(new int[]{attrId});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource a theme attribute of the context's theme refers to; 0 when it is not set. */
    static int resolveResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** colorPrimary of the context's theme with the given theme (e.g. an overlay) applied on top. */
    static int getPrimaryColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // The force flag set to true lets the applied style override attributes the copied theme
        // already sets, while the context's own theme stays untouched.
        theme.applyStyle(themeResId, true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        // Weighted brightness on a 0 to 1 scale: pure yellow (255,255,0) gives (76.2+149.7)/255 ≈
        // 0.89, so black; pure blue (0,0,255) gives 0.114, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour dimmed halfway towards the background colour, for switched-off icons. */
    static int getInactiveColor(int backgroundColor, int activeColor) {
        // Each channel is averaged with integer division, e.g. white over black gives
        // (127,127,127); Color.rgb makes the result opaque, so any alpha in the inputs is dropped.
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
