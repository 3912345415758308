/*
 * Gives a RecyclerView that drops its adapter once it is detached from the window. Passing null
 * with true to swapAdapter also removes and recycles the current item views. The three
 * constructors only forward to RecyclerView.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
