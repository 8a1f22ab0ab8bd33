/*
 * Inflates the dashboard_item layout and looks up its card, image and title views once, so code
 * holding the binding reaches them through final fields instead of searching the view tree each
 * time.
 */
package com.selratia.belmirs.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selratia.belmirs.R;

/**
 * The views of layout dashboard_item, as the data-binding build would generate them.
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	/**
	 * A view missing from the layout leaves its field null here; the casts only fail for a wrong
	 * view type.
	 */
	private DashboardItemBinding(View root) {
		super(root);
		itemRoot = (CardView) root.findViewById(R.id.item_root);
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}
}
