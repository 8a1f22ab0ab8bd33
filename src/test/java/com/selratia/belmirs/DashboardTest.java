/*
 * Checks with Robolectric that the dashboard activity shows one tile per entry of
 * activity_000_titles and that tapping a tile starts the class at the same index of
 * activity_000_classes. Each test builds the activity through open(), which lays its grid out by
 * hand, so the two arrays must line up index for index.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Builds and sets up the activity, then measures and lays out the RecyclerView explicitly, so
     * that each adapter position has a view holder the tests can read its title view and click
     * from.
     */
    private Dashboard_000 open() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        // tall enough for every tile to be laid out
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 20000);
        return dashboard;
    }

    @Test
    public void showsOneTilePerTitle() {
        Dashboard_000 dashboard = open();
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        for (int p = 0; p < titles.length; p++) {
            TextView title = grid.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.item_title);
            assertEquals(titles[p], title.getText().toString());
        }
    }

    @Test
    public void tapStartsTheClassAtItsPosition() {
        Dashboard_000 dashboard = open();
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // Only the first and last positions are tapped, covering both ends of the class array;
        // each tap's intent is taken off the shadow's queue before the next tap, so the check
        // always sees that tap's own start.
        for (int p : new int[] {0, classes.length - 1}) {
            grid.findViewHolderForAdapterPosition(p).itemView.performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[p], started.getComponent().getClassName());
        }
    }

    @Test
    public void tapPastTheEndStartsNothing() {
        Dashboard_000 dashboard = open();
        int count = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;
        // Passes count as both position and id, one past the last valid index, with null parent
        // and view; the assertion requires that no intent was started at all.
        dashboard.onItemClick(null, count, count, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
