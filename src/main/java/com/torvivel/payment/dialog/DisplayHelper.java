/*
 * Wraps a context to read its display width in pixels; every getInstance call builds a new
 * wrapper, so callers share no state.
 */
package com.torvivel.payment.dialog;

import android.content.Context;

/**
 * Screen measures of the given context's display.
 */
public class DisplayHelper {
    private final Context context;

    private DisplayHelper(Context context) {
        this.context = context;
    }

    public static DisplayHelper getInstance(Context context) {
        return new DisplayHelper(context);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
