/*
 * Makes a TextView always report itself focused and ignore focus losses, so TextView behavior that
 * depends on focus, such as marquee scrolling, keeps running while other views have focus.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    // Only gains of focus are passed on; losses of focus are ignored.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Window focus losses are dropped the same way, so leaving the window does not stop that
     * behavior.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Returns true whatever the real focus state, so any code that asks this view sees it as
     * focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
