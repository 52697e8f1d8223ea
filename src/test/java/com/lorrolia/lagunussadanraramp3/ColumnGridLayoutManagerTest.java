/*
 * Checks how many columns the grid manager settles on once its view has a real width, with the
 * screen configuration set per test through Robolectric qualifiers. The helper builds a fresh
 * activity and view for each width and reads the span count only after layout has run.
 */
package com.lorrolia.lagunussadanraramp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Span count of a grid suggested at 3 columns, once its view of that width is laid out. */
    private static int spanCount(int viewWidth) {
        // A new activity per call keeps each width's measurement apart from the last.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(viewWidth, 500));
        // Runs the layout pass queued on the main looper, so the manager has seen the view's width
        // before its span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xlarge-port-mdpi")
    public void tabletTakesTheColumnWidthNearestTheScreenWidthOverTheSuggestedCount() {
        // the class comment's example: 333 px columns are nearer 400 than 250 px ones
        assertEquals(3, spanCount(1000));
        // 1600 / 3 gives 533 px columns, while 4 columns give 400 px each, so the count rises
        // above the suggested 3.
        assertEquals(4, spanCount(1600));
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-normal-port-mdpi")
    public void phoneKeepsTheSuggestedCount() {
        // The width that gave 4 columns on the xlarge screen keeps the suggested 3 on a
        // normal-size screen.
        assertEquals(3, spanCount(1600));
    }
}
