package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.testutil.StandIn;
import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A short screen, so that page 1 fills the grid and its loading footer stays out of view.
@Config(qualifiers = "w360dp-h320dp")
@RunWith(RobolectricTestRunner.class)
public class ShowFragmentTest {

    private MainActivity activity;
    private View root;
    private RecyclerView grid;

    @Before
    public void openSeriesTab() throws Exception {
        StandIn.ensureServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bottomSeries).performClick();
        StandIn.idleUntil(() -> true);
        root = activity.getSupportFragmentManager().findFragmentById(R.id.Container).getView();
        grid = root.findViewById(R.id.recyclerView);
        assertTrue(StandIn.idleUntil(() -> titles().size() >= 6));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View poster = grid.getChildAt(i).findViewById(R.id.imagePoster);
            if (poster != null) {
                titles.add(String.valueOf(poster.getContentDescription()));
            }
        }
        return titles;
    }

    @Test
    public void showsPageOneThenLoadsPageTwoOnScrollToTheEnd() {
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("The Glass Tower", titles().get(0));
        grid.scrollToPosition(6);
        assertTrue(StandIn.idleUntil(() -> titles().contains("Office Orbit")));
    }

    @Test
    public void posterOpensShowDetails() {
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("12", intent.getStringExtra("Id"));
        ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
        TextView title = details.findViewById(R.id.tvShowTitle);
        assertTrue(StandIn.idleUntil(() -> title.getText().length() > 0));
        assertEquals("Night Shift Diaries", title.getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.tvShowDescription)).getText().toString().startsWith("The staff of an all-night diner"));
        // One season line and its three episodes
        assertEquals(4, ((LinearLayout) details.findViewById(R.id.llSeasons)).getChildCount());
    }

    @Test
    public void keywordPillNarrowsTheGrid() {
        ViewGroup pills = root.findViewById(R.id.llCategoryFilter);
        for (int i = 0; i < pills.getChildCount(); i++) {
            if ("Noite".contentEquals(((TextView) pills.getChildAt(i)).getText())) {
                pills.getChildAt(i).performClick();
            }
        }
        assertTrue(StandIn.idleUntil(() -> titles().size() == 2));
        assertEquals(List.of("Night Shift Diaries", "Red Line Unit"), titles());
    }
}
