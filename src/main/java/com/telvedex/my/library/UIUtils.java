/*
 * Small UI helpers: asset fonts for text views with a shared, synchronized typeface cache, a
 * one-button alert, and hiding the soft keyboard for an Activity.
 */
package com.telvedex.my.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.HashMap;

public final class UIUtils {

    // Typefaces are cached: one is asked for by every inflated font view.
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private UIUtils() {
    }

    /** Applies assets/fonts/NAME (or assets/NAME); a missing font leaves the default one. */
    public static void setFont(TextView view, String fontName) {
        // isInEditMode skips font loading in the layout editor preview.
        if (view == null || fontName == null || view.isInEditMode()) return;
        Typeface tf;
        synchronized (typefaces) {
            tf = typefaces.get(fontName);
            // A font that failed to load is cached as null, and containsKey stops it from being
            // tried again on every call.
            if (tf == null && !typefaces.containsKey(fontName)) {
                // The fonts folder is tried first, then the asset root.
                tf = load(view.getContext(), "fonts/" + fontName);
                if (tf == null) tf = load(view.getContext(), fontName);
                typefaces.put(fontName, tf);
            }
        }
        if (tf != null) view.setTypeface(tf);
    }

    private static Typeface load(Context context, String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A non-cancelable alert with one OK button; title is left out when null or empty. */
    public static void showAlertWithOkButton(Context context, String message, String title,
                                             DialogInterface.OnClickListener onOk) {
        // Nothing is shown for a null context, or for an Activity that is finishing, whose window
        // can no longer take a dialog.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk);
        if (title != null && title.length() > 0) builder.setTitle(title);
        builder.show();
    }

    public static void hideKeyboardInActivity(Activity activity, View view) {
        if (activity == null) return;
        // A view that is not attached has no window token, so the focused view stands in for it.
        if (view == null || view.getWindowToken() == null) view = activity.getCurrentFocus();
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The manager can be null, and then the call is skipped.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
