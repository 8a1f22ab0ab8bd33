package com.selratia.belmirs;

import android.databinding.ViewDataBinding;

import com.selratia.belmirs.databinding.DashboardItemBinding;

/**
 * Binds a dashboard tile: its title goes into item_title.
 */
public class ItemBindingUtils extends BindingUtils {
	@Override
	public void bindTitle(ViewDataBinding binding, CharSequence title) {
		DashboardItemBinding item = (DashboardItemBinding) binding;
		if (item.itemTitle != null)
			item.itemTitle.setText(title);
	}
}
