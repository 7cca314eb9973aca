/*
 * Tests the Series tab of MainActivity on a short screen. The @Before taps bottomSeries, takes the
 * grid in Container and waits for six posters. titles reads each laid-out poster's content
 * description and skips children that have no poster. Tests check paging on scroll and the retry
 * of a failed page after Constant.SHOWS_URL is swapped and restored. They also check that a reply
 * arriving after leaving the tab is ignored, that a poster opens show details, and that a keyword
 * pill filters the grid.
 */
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
import com.app.util.Constant;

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
            // Rows without an imagePoster view are skipped, so only show cards are counted.
            if (poster != null) {
                titles.add(String.valueOf(poster.getContentDescription()));
            }
        }
        return titles;
    }

    @Test
    public void showsPageOneThenLoadsPageTwoOnScrollToTheEnd() {
        // Seven adapter items while only page 1 has loaded; scrolling to position 6 reaches the
        // end and triggers page 2.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("The Glass Tower", titles().get(0));
        grid.scrollToPosition(6);
        assertTrue(StandIn.idleUntil(() -> titles().contains("Office Orbit")));
    }

    @Test
    public void aFailedPageIsAskedForAgainByTheNextLoad() {
        String showsUrl = Constant.SHOWS_URL;
        // Pointing the shows URL at a path the server lacks makes the next page fail; finally
        // restores it so the rest of this test and later tests use the real endpoint.
        Constant.SHOWS_URL = Constant.API_URL + "shows_unavailable";
        try {
            grid.scrollToPosition(6);
            assertTrue(StandIn.idleUntil(() -> root.findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE));
        } finally {
            Constant.SHOWS_URL = showsUrl;
        }
        // A narrowing pill and back to all make the grid shrink and grow, so its end loads again
        tapPill("Noite");
        assertTrue(StandIn.idleUntil(() -> titles().size() == 2));
        tapPill("Todas");
        grid.scrollToPosition(6);
        // Office Orbit is on page 2, so finding it shows the failed page was requested again.
        assertTrue(StandIn.idleUntil(() -> titles().contains("Office Orbit")));
    }

    @Test
    public void aReplyAfterLeavingTheTabIsDropped() throws Exception {
        long logStart = StandIn.serverLogSize();
        // Switching to Series and straight back to Home sends a shows request whose reply arrives
        // after the fragment has left.
        activity.findViewById(R.id.bottomSeries).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.bottomHome).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(StandIn.idleUntil(() -> StandIn.serverLog(logStart).contains("POST /api/v1/shows")));
        // Idles for 500 ms of wall time so that reply can arrive and be handled; the result of
        // this wait is ignored.
        long replyHandled = System.currentTimeMillis() + 500;
        StandIn.idleUntil(() -> System.currentTimeMillis() > replyHandled);
        // Home still fills its list, so the late reply did not disturb the activity.
        assertTrue(StandIn.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.rv_home)).getChildCount() > 0));
    }

    @Test
    public void posterOpensShowDetails() {
        // Adapter position 3 holds the show with id 12.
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

    private void tapPill(String label) {
        ViewGroup pills = root.findViewById(R.id.llCategoryFilter);
        for (int i = 0; i < pills.getChildCount(); i++) {
            // contentEquals compares the label with the pill's CharSequence; every pill carrying
            // that label gets clicked.
            if (label.contentEquals(((TextView) pills.getChildAt(i)).getText())) {
                pills.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void keywordPillNarrowsTheGrid() {
        tapPill("Noite");
        assertTrue(StandIn.idleUntil(() -> titles().size() == 2));
        // The keyword keeps only these two shows, in this order.
        assertEquals(List.of("Night Shift Diaries", "Red Line Unit"), titles());
    }
}
