// Stand-in for the SlidingMenu library class com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the
// library is not served by any registry). A small ViewGroup: it holds the activity's content and one
// or two menus, and shows a menu by moving the content aside. No drag gestures; a tap on the
// uncovered strip of content closes an open menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu of an activity. {@link #attachToActivity} puts the activity's window content inside
 * this view; {@link #setMenu} and {@link #setSecondaryMenu} give the menus behind it.
 */
public class SlidingMenu extends ViewGroup {

    /** Mode: the menu is on the right. */
    public static final int RIGHT = 1;
    /** Mode: the menu is on the left and the secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    /** Touch mode of the content: a drag from the screen edge. */
    public static final int TOUCHMODE_MARGIN = 0;

    /** Attach style: the whole window content (title bar included) slides. */
    public static final int SLIDING_WINDOW = 0;

    private static final int SHOWING_NONE = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private View content;
    private View menu;
    private View secondaryMenu;

    /** 0 (the default): the menu on the left. */
    private int mode;
    private int behindOffset;
    private int showing = SHOWING_NONE;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        secondaryFrame.setVisibility(INVISIBLE);
        addView(menuFrame);
        addView(secondaryFrame);
    }

    /**
     * Called when an open menu has been closed.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    /** Which drags on the content open a menu. Menus open only by call here, so none does. */
    public void setTouchModeAbove(int touchModeAbove) {
    }

    /** Width of content left in view while a menu shows, from a dimension resource. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Fading of the menu while it slides in. Menus show at once here, so there is no fade. */
    public void setFadeEnabled(boolean fadeEnabled) {
    }

    /** How far the menu fades while it slides in; see {@link #setFadeEnabled}. */
    public void setFadeDegree(float fadeDegree) {
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.onClosedListener = listener;
    }

    /**
     * Moves the activity's window content into this view and this view into the window.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContent(decorChild);
    }

    private void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content);
    }

    /** Inflates the layout as the (primary) menu. */
    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, false);
        menuFrame.removeAllViews();
        menuFrame.addView(menu);
    }

    /** Inflates the layout as the secondary (right) menu. */
    public void setSecondaryMenu(int layoutRes) {
        secondaryMenu = LayoutInflater.from(getContext()).inflate(layoutRes, secondaryFrame, false);
        secondaryFrame.removeAllViews();
        secondaryFrame.addView(secondaryMenu);
    }

    public View getMenu() {
        return menu;
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    public boolean isMenuShowing() {
        return showing != SHOWING_NONE;
    }

    public void showMenu() {
        show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        show(SHOWING_SECONDARY);
    }

    /** Closes the open menu, or opens the (primary) menu when none is open. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Closes an open menu and tells the OnClosedListener. */
    public void showContent() {
        if (showing == SHOWING_NONE) {
            return;
        }
        show(SHOWING_NONE);
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    private void show(int which) {
        showing = which;
        menuFrame.setVisibility(which == SHOWING_MENU ? VISIBLE : INVISIBLE);
        secondaryFrame.setVisibility(which == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
    }

    /** Whether the menu of the given kind sits on the right. */
    private boolean onRight(int which) {
        return which == SHOWING_SECONDARY || mode == RIGHT;
    }

    private int menuWidth(int width) {
        return Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int fullWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int fullHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        int menuSpec = MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY);
        menuFrame.measure(menuSpec, fullHeight);
        secondaryFrame.measure(menuSpec, fullHeight);
        if (content != null) {
            content.measure(fullWidth, fullHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = menuWidth(width);
        layoutMenu(menuFrame, onRight(SHOWING_MENU), width, menuWidth, height);
        layoutMenu(secondaryFrame, true, width, menuWidth, height);
        if (content != null) {
            int shift = 0;
            if (showing != SHOWING_NONE) {
                shift = onRight(showing) ? -menuWidth : menuWidth;
            }
            content.layout(shift, 0, shift + width, height);
        }
    }

    private static void layoutMenu(View frame, boolean right, int width, int menuWidth, int height) {
        int left = right ? width - menuWidth : 0;
        frame.layout(left, 0, left + menuWidth, height);
    }

    /** While a menu is open, touches on the content strip are taken here: a tap closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return showing != SHOWING_NONE && content != null && inContent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (showing == SHOWING_NONE || content == null || !inContent(ev)) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }

    private boolean inContent(MotionEvent ev) {
        return ev.getX() >= content.getLeft() && ev.getX() < content.getRight();
    }
}
