/*
 * Checks two custom widgets under Robolectric: how ColumnGridLayoutManager sets its span count
 * from the width it is given, and how CustomCheckboxPreference treats its title line. JUnit builds
 * a new instance for each test, so each test gets a fresh activity. The grid tests share a helper
 * that sets up the grid, lets layout run, and reads the span count back. Its result is compared
 * against the constructor's 2 in landscape and in portrait. The preference test binds a hand-built
 * row and then inspects its title view.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The span count that a two-column grid twice the screen's width settles on. */
    private int spanCountOfAWideGrid() {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        // The width is twice the screen width in pixels, and the height of 100 px does not affect
        // spans.
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 100));
        // Runs the queued layout on the main looper; until then the span count is still the
        // constructor's 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeGridFitsItsSpanCountToItsWidth() {
        // Spans of the screen's default width: twice as many.
        assertEquals(4, spanCountOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitGridKeepsItsSpanCount() {
        // In portrait the span count stays at the constructor's 2, even on a wider grid.
        assertEquals(2, spanCountOfAWideGrid());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title too long for one line of a narrow screen");
        TextView title = new TextView(activity);
        // Binding looks the title up by this id, so without it the view would not be found.
        title.setId(android.R.id.title);
        // Starting at one line means the assertion can pass only if binding changed the line
        // limit.
        title.setSingleLine(true);
        LinearLayout row = new LinearLayout(activity);
        row.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Integer.MAX_VALUE is the TextView setting for no line limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
