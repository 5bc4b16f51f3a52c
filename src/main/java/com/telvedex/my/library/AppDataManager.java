/*
 * Holds the screen size and four scale rates in one process-wide instance. saveScaleRates writes
 * them to private preferences. On first use with nothing in memory, they are read back from there.
 * The getters index the rates in the order x, y, w, h.
 */
package com.telvedex.my.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Screen size and the scale rates against the 1080x1920 design. The rates are saved in prefs so
 * they survive a process restart that skips AppEntry.
 */
public class AppDataManager {

    private static final String PREFS = "app_data_manager";
    private static AppDataManager instance;

    private int screenWidth, screenHeight;
    private float[] rates; // x, y, w, h; null until saved or loaded

    public static synchronized AppDataManager sharedInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * The width and height stored are whatever setScreenSize last set, so call it first. apply
     * writes to disk in the background.
     */
    public void saveScaleRates(float xRate, float yRate, float barXRate, float barYRate, Context context) {
        rates = new float[] { xRate, yRate, barXRate, barYRate };
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat("x", xRate).putFloat("y", yRate).putFloat("w", barXRate).putFloat("h", barYRate)
                .putInt("width", screenWidth).putInt("height", screenHeight).apply();
    }

    public float getXRate(Context context) {
        return rates(context)[0];
    }

    public float getYRate(Context context) {
        return rates(context)[1];
    }

    public float getWRate(Context context) {
        return rates(context)[2];
    }

    public float getHRate(Context context) {
        return rates(context)[3];
    }

    private float[] rates(Context context) {
        if (rates == null) {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Each rate defaults to 1, so with nothing saved, layouts are left unscaled. The saved
            // screen size is restored alongside them.
            rates = new float[] { p.getFloat("x", 1f), p.getFloat("y", 1f), p.getFloat("w", 1f), p.getFloat("h", 1f) };
            screenWidth = p.getInt("width", 0);
            screenHeight = p.getInt("height", 0);
        }
        return rates;
    }
}
