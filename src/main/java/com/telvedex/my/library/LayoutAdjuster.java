/*
 * Walks a view tree depth-first and multiplies its fixed sizes, margins, padding and text sizes by
 * the given rates, then requests one layout for the root. The rates compound, so running it twice
 * on the same tree scales it twice.
 */
package com.telvedex.my.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Scales a view tree laid out for the 1080x1920 design to the saved screen rates. */
public class LayoutAdjuster {

    private static LayoutAdjuster instance;

    public static synchronized LayoutAdjuster sharedInstance() {
        if (instance == null) {
            instance = new LayoutAdjuster();
        }
        return instance;
    }

    public void fitToScreen(Context context, ViewGroup root, float xRate, float yRate, float wRate, float hRate) {
        fit(root, xRate, yRate, wRate, hRate);
        root.requestLayout();
    }

    private void fit(View v, float x, float y, float w, float h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            // Only positive sizes are scaled; MATCH_PARENT, WRAP_CONTENT and 0 stay as they are.
            // For example, a width of 300 with w 0.5 becomes 150.
            if (lp.width > 0) lp.width = Math.round(lp.width * w);
            if (lp.height > 0) lp.height = Math.round(lp.height * h);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                m.setMargins(Math.round(m.leftMargin * x), Math.round(m.topMargin * y),
                        Math.round(m.rightMargin * x), Math.round(m.bottomMargin * y));
            }
            v.setLayoutParams(lp);
        }
        // Padding follows the x and y rates, like margins, not the w and h rates used for sizes.
        v.setPadding(Math.round(v.getPaddingLeft() * x), Math.round(v.getPaddingTop() * y),
                Math.round(v.getPaddingRight() * x), Math.round(v.getPaddingBottom() * y));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text uses the smaller rate so that it fits along both axes: x 0.9 and y 1.2 scale it
            // by 0.9.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * Math.min(x, y));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                fit(g.getChildAt(i), x, y, w, h);
            }
        }
    }
}
