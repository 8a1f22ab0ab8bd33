/*
 * Called with the clicked view and the ItemViewHolder it belongs to.
 */
package com.selratia.belmirs;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View v, ItemViewHolder holder);
}
