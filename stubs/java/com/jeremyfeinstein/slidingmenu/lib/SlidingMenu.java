// Stand-in for the SlidingMenu library (a UI library: a small working replacement): a menu panel left of the content, shown and hidden without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;   // the menu
    private final FrameLayout above;    // the activity's content
    private boolean showing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int shadowWidth;
    private Drawable shadow;
    private OnOpenListener openListener;
    private float downX, downY;
    private final int touchSlop;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // A swipe on the content opens the menu only in full-screen mode.
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    // Turns swiping on or off; toggle() works either way.
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, null);
        invalidate();
    }

    // The part of the content left in view while the menu shows.
    public void setBehindOffsetRes(int resId) {
        ((LayoutParams) behind.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(resId);
        behind.requestLayout();
    }

    // There is no slide here, so the menu is never shown half-faded.
    public void setFadeDegree(float degree) {
    }

    // Moves the activity's content inside this view and puts this view in its place.
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the content is always wrapped, as the library does for
        // SLIDING_CONTENT; its SLIDING_WINDOW wraps the window decor instead.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setOnOpenListener(OnOpenListener l) {
        openListener = l;
    }

    /**
     * animate is ignored and the switch is immediate; the library slides the menu when it is true.
     */
    public void toggle(boolean animate) {
        if (showing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (showing) {
            return;
        }
        showing = true;
        behind.setVisibility(VISIBLE);
        place();
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showContent() {
        showing = false;
        behind.setVisibility(INVISIBLE);
        place();
    }

    public boolean isMenuShowing() {
        return showing;
    }

    private void place() {
        above.setTranslationX(showing ? behind.getWidth() : 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        place();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showing && shadow != null && shadowWidth > 0) {
            int edge = (int) (above.getLeft() + above.getTranslationX());
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    // A horizontal swipe opens or closes the menu; while it shows, a tap on the content closes it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return showing && downX >= behind.getWidth();
        }
        return swiped(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiped(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP && showing && ev.getX() >= behind.getWidth()) {
            showContent();
        }
        return true;
    }

    private boolean swiped(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !slidingEnabled
                || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
            return false;
        }
        if (dx > 0 && !showing && touchModeAbove == TOUCHMODE_FULLSCREEN) {
            showMenu();
            return true;
        }
        if (dx < 0 && showing) {
            showContent();
            return true;
        }
        return false;
    }

    public interface OnOpenListener {
        void onOpen();
    }
}
