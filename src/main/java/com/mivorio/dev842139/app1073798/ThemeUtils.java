package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' control colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a reference attribute points at in the context's theme, 0 when it is unset.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the style laid over its theme.
     */
    public static Context getThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The theme's android:textColorPrimary, the colour that reads on the theme's background;
     * black when the theme does not set it.
     */
    public static int getContrastColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * The colour dimmed to the theme's android:disabledAlpha (half its alpha when unset).
     */
    public static int tint(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * The colour a theme attribute holds, 0 when it is unset.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
