package com.selratia.belmirs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: onCreate inflates the subclass layout through setContentView(), puts its
 * toolbar in place of the action bar and offers Up to the dashboard when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;
	protected boolean transitionsEnabled;

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * A swatch or text colour of -1 means none was found. No swatch source runs in this build, so
	 * subclasses keep their theme colours.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Subclasses inflate their own menu and pass true to have it shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			startActivity(Dashboard_000.createIntent(this));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Up is offered when the activity is one of the classes its parent dashboard lists.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
		}
	}
}
