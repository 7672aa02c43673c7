/*
 * Extends RecyclerView only to change what happens on detach. The three constructors pass their
 * arguments straight to the base ones, so XML inflation and styles work as in a plain
 * RecyclerView.
 */
package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that releases its adapter when it is detached from the window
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
        // Runs after the base detach. Passing null with true drops the adapter and removes and
        // recycles the current item views, so after reattaching, nothing is shown until an adapter
        // is set again.
        swapAdapter(null, true);
    }
}
