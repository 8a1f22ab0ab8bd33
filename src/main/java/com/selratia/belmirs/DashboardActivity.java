package com.selratia.belmirs;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A grid of tiles, one per activity that the delegate lists. Subclasses give the adapter and the
 * grid's measures through the hooks below.
 */
public abstract class DashboardActivity extends AndromoActivity {
	protected abstract DashboardAdapter createAdapter();

	protected abstract int getLayoutStyle();

	protected abstract int getLayoutColumns();

	protected abstract float getLayoutMinSpanSize();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMinSpans();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract boolean isRootDashboard();

	protected abstract boolean isShareActionEnabled();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract int getBackgroundImageDrawableId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		final int spanCount = Math.max(getLayoutMinSpans(), Math.min(maxSpans, getLayoutColumns()));
		// A tile spans as many columns as it takes to be at least the minimum size wide, and no
		// more than the maximum size when one is set.
		float columnDp = metrics.widthPixels / metrics.density / spanCount;
		int tileSpans = (int) Math.ceil(getLayoutMinSpanSize() / columnDp);
		if (getLayoutMaxSpanSize() > 0)
			tileSpans = Math.min(tileSpans, (int) (getLayoutMaxSpanSize() / columnDp));
		if (getLayoutMatchNaturalSpanSize())
			// Tiles share each row evenly, so no row ends in a gap.
			while (tileSpans < spanCount && (tileSpans < 1 || spanCount % tileSpans != 0))
				tileSpans++;
		final int span = Math.max(1, Math.min(spanCount, tileSpans));
		GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return span;
			}
		});
		grid.setLayoutManager(layoutManager);
		final int gap = (int) (getDecorationSize() * metrics.density);
		grid.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.set(gap, gap, gap, gap);
			}
		});
		grid.setAdapter(createAdapter());
	}
}
