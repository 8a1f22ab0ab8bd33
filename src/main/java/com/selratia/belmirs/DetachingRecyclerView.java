/*
 * A RecyclerView that swaps its adapter for null when it is detached from the window. Passing true
 * also removes and recycles the views it was showing.
 */
package com.selratia.belmirs;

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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drop the adapter once the view leaves the window
		swapAdapter(null, true);
	}
}
