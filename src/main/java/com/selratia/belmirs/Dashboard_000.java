/*
 * The app's root dashboard activity. Its fixed overrides set up a vertical material layout with a
 * span-based grid, an ad slot, a toolbar and a share action. Tapping an item opens the activity
 * class stored at the item's adapter position in the activity_000_classes string array. When
 * transitionsEnabled is set, it first reads the destination's app bar layout from that activity's
 * theme. It then gives the item's views transition names keyed on the item id and collects
 * shared-element pairs before handing the class name to ActivityLauncher. The item binding helper
 * is static, so every instance of this activity shares it.
 */
package com.selratia.belmirs;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selratia.belmirs.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ActivityDelegate {
	private static final boolean IS_ROOT_DASHBOARD = true;
	/**
	 * Created on the first call to getItemBindingUtils and then reused.
	 */
	private static ItemBindingUtils itemBindingUtils;

	/**
	 * Used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private boolean firstStart = true;
	private boolean firstResume = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	/**
	 * This is the same array that onItemClick indexes by adapter position, so its order decides
	 * which activity each dashboard item opens.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        // IS_ROOT_DASHBOARD is true, so the short-circuit returns false without consulting
        // navigationHelper.
        return !isRootDashboard() && navigationHelper.isReachable(this, "material");
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "16:9");
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

    @Override
	protected boolean isRootDashboard() {
		return IS_ROOT_DASHBOARD;
	}

	@Override
	protected float getDecorationSize() {
		return 4;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the same string resource that the analytics title reports.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	@Override
	public BindingUtils getItemBindingUtils() {
		// The null check makes the first caller create the helper, and every later caller of any
		// instance gets that same object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	/**
	 * onItemClick passes the holder's binding here. A binding of another generated type makes the
	 * cast throw ClassCastException.
	 */
	public DashboardItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
		return DashboardItemBinding.class.cast(binding);
	}

	/**
     * Build an intent to launch this activity.
	 */
	public static Intent createIntent(Context c) {
		Intent i = new Intent(c, Dashboard_000.class);
		// CLEAR_TOP finishes any activities above an existing instance of this dashboard in the
		// task, so returning here does not stack a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void onItemClick(final View v, final ItemViewHolder holder) {
		// The position selects the destination class, and the stable id is used to build unique
		// transition names.
		final int p = holder.getAdapterPosition();
		final long id = holder.getItemId();
		final ViewDataBinding b = holder.binding;
		onItemClick(v, p, id, b);
	}

	public void onItemClick(final View v, final int p, final long id, final ViewDataBinding b) {
		getResources().getStringArray(R.array.activity_000_titles);

		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		// Positions at or past the end of the class array do nothing, so items with no mapped
		// class are ignored.
		if (p < classes.length) {
			String clsName = classes[p];
			if (transitionsEnabled) {
				// Determine which app bar layout the destination activity uses
				int appBarLayoutId = ThemeUtils.getThemeResId(ThemeUtils.getThemeAttributes(this, clsName), R.attr.app_bar_layout);
				boolean collapsingAppBar = false;
				boolean imageAppBar = false;
				// The theme's app bar layout maps to the two flags. Collapsing with image sets
				// both, collapsing without image sets only collapsingAppBar, the standard bar with
				// no image sets neither, and any other layout id sets only imageAppBar.
				switch (appBarLayoutId) {
					case R.layout.collapsing_app_bar_with_image:
						collapsingAppBar = imageAppBar = true;
						break;
					case R.layout.collapsing_app_bar_no_image:
						collapsingAppBar = true;
						break;
					case R.layout.standard_app_bar_no_image:
						break;
					default:
						imageAppBar = true;
						break;
				}
				DashboardItemBinding itemBinding = getBinding(b);
				if (itemBinding.itemRoot != null) {
					// Suffixing the item id keeps the names unique per item. An item with id 7
					// gets item_root_7 and item_image_7.
					ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
				}
				if (itemBinding.itemImage != null) {
					ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + id);
				}
				View statusBar = this.findViewById(android.R.id.statusBarBackground);
				View navigationBar = this.findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> sharedElements = new ArrayList<>(8);
				if (itemBinding.itemImage != null) {
					// The cast assumes itemImage is an ImageView. A solid-colour drawable, or a
					// destination without an image bar, pairs the image with app_bar_layout. A
					// real picture going to an image bar pairs it with activity_image.
					if ((((ImageView)itemBinding.itemImage).getDrawable() instanceof ColorDrawable) || !imageAppBar) {
						// A plain color or a destination without an image maps onto the app bar layout
						sharedElements.add(Pair.create(itemBinding.itemImage, "app_bar_layout"));
					} else {
						sharedElements.add(Pair.create(itemBinding.itemImage, "activity_image"));
					}
				}
				if (itemBinding.itemTitle != null) {
					ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
					// A collapsing destination pairs the title with collapsing_toolbar, and any
					// other with toolbar.
					if (collapsingAppBar) {
						sharedElements.add(Pair.create(itemBinding.itemTitle, "collapsing_toolbar"));
					} else {
						sharedElements.add(Pair.create(itemBinding.itemTitle, "toolbar"));
					}
				}
				// The system bar backgrounds and this activity's toolbar are added after the item
				// views, whatever the destination.
				sharedElements.add(Pair.create(statusBar, "android:status:background"));
				sharedElements.add(Pair.create(navigationBar, "android:navigation:background"));
				sharedElements.add(Pair.create(toolbar, "toolbar"));
				sharedElements.toArray(new Pair[sharedElements.size()]);
				ActivityLauncher.launch(this, classes[p]);
			} else {
				ActivityLauncher.launch(this, classes[p]);
			}
			// Both launch paths reset the shared transition state once a valid item has been
			// handled.
			TransitionState.active = false;
			TransitionState.position = 0;
		}
	}

	/**
	 * Walks the view tree depth-first. It clears each background drawable's callback and removes
	 * all children from every ViewGroup after its children have been processed.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
}
