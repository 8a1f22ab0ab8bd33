/*
 * Fills the dashboard grid from two arrays read once at construction: each holder gets its click
 * listener when it is created, and binding only passes the position's title to the delegate's
 * binding utilities.
 */
package com.selratia.belmirs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selratia.belmirs.databinding.DashboardItemBinding;

/**
 * One tile per class that the delegate lists, titled from activity_000_titles in the same order.
 * A tap goes to the activity when it is an ItemClickListener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final Activity activity;
	private final ActivityDelegate delegate;
	private final String[] titles;
	private final String[] classNames;

	public DashboardAdapter(Activity activity, ActivityDelegate delegate, String imageAspectRatio) {
		this.activity = activity;
		this.delegate = delegate;
		titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		classNames = delegate.getClassNamesArray(activity);
		// Ids are positions, which stay stable because neither array changes after construction.
		setHasStableIds(true);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ItemViewHolder holder = new ItemViewHolder(DashboardItemBinding.inflate(LayoutInflater.from(activity), parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on each tap; an activity that is not an ItemClickListener ignores taps.
				if (activity instanceof ItemClickListener)
					((ItemClickListener) activity).onItemClick(v, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		delegate.getItemBindingUtils().bindTitle(holder.binding, titles[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		// The shorter array sets the count, so 5 titles and 4 class names give 4 tiles, and
		// titles[position] stays in range.
		return Math.min(titles.length, classNames.length);
	}
}
