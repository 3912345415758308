/*
 * Paints a drawable from the insetForeground attribute over the system-window inset bands of a
 * RelativeLayout, after the layout's own drawing. fitSystemWindows records a copy of the insets
 * and posts a redraw. draw then paints a top, bottom, left and right band from them. While the
 * view is attached, the drawable's callback points at the view.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    private Rect lastInsets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context,
                                     AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if ( a == null ) {
            return;
        }
        // Shares the ScrimInsetsFrameLayout styleable.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // No drawing happens until fitSystemWindows has insets and finds a drawable to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before any insets arrive, or when the attribute gave no drawable, only the children are
        // drawn.
        if (lastInsets != null && scrimDrawable != null) {
            // The scroll offset is added to the canvas so the bands stay fixed at the visible
            // edges; restoreToCount takes the translation off again.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            // Left and right bands only cover the height between the top and bottom bands, so
            // corners are painted once. A 1080×2340 view with insets top 80, bottom 130, left 0,
            // right 0 gets bands at y 0–80 and y 2210–2340 and zero-width side bands.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the caller's Rect do not affect the bands;
        // returning true consumes them and stops them reaching the children.
        lastInsets = new Rect(insets);
        // Drawing is enabled only when a drawable is present; the redraw is posted for the next
        // frame.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // With the view as callback, the drawable can ask for redraws, as an animated one
            // does; detaching sets the callback back to null so the drawable no longer holds the
            // view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public static interface InsetsCallback {
    }
}
