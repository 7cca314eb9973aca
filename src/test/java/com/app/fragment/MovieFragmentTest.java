/*
 * Checks the Movies tab of MainActivity. The @Before opens the tab with navigateToTopTab, takes
 * the fragment in Container and waits until the Top 10 and Featured lists show posters. posters
 * reads the URL tag ImageLoader puts on each poster, so the tests compare lists by image URL, and
 * grids joins the For You and Featured lists. The tests cover the rank list, the Premium filter
 * pill, opening details and the watch-list menu both signed out and signed in.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.testutil.StandIn;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.R;
import com.app.util.TopNavigationComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieFragmentTest {

    private MainActivity activity;
    private View root;

    @Before
    public void openMoviesTab() throws Exception {
        StandIn.ensureServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.MOVIES);
        // Switching tabs is a fragment transaction, so the fragment must exist before its view is
        // read.
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.Container) != null);
        root = activity.getSupportFragmentManager().findFragmentById(R.id.Container).requireView();
        assertTrue(StandIn.idleUntil(() -> !posters(R.id.rvTop10).isEmpty() && !posters(R.id.rvFeatured).isEmpty()));
    }

    /** The poster URLs the list shows (ImageLoader tags each poster view with its URL). */
    private List<String> posters(int listId) {
        RecyclerView list = root.findViewById(listId);
        List<String> urls = new ArrayList<>();
        // Only laid-out children are read, so the result holds the visible posters, not everything
        // in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            urls.add(String.valueOf(list.getChildAt(i).findViewById(R.id.imagePoster).getTag()));
        }
        return urls;
    }

    private List<String> grids() {
        // Each call builds a fresh list, so adding the Featured URLs leaves no shared state
        // behind.
        List<String> urls = posters(R.id.rvForYou);
        urls.addAll(posters(R.id.rvFeatured));
        return urls;
    }

    @Test
    public void showsServerMoviesAndTop10() {
        // Top 10 is the server's most viewed first; the grids hold the newest titles outside it.
        RecyclerView top10 = root.findViewById(R.id.rvTop10);
        // The adapter count is used rather than the children, so all ten ranks count even when
        // some are off screen.
        assertEquals(10, top10.getAdapter().getItemCount());
        assertEquals("1", ((TextView) top10.getChildAt(0).findViewById(R.id.tvRank)).getText().toString());
        assertTrue(posters(R.id.rvTop10).get(0).endsWith("/img/movie_1_poster.png"));
        assertTrue(posters(R.id.rvForYou).get(0).endsWith("/img/movie_12_poster.png"));
        assertTrue(posters(R.id.rvFeatured).get(0).endsWith("/img/movie_11_poster.png"));
    }

    @Test
    public void premiumPillNarrowsGridAndStaysHighlighted() {
        ViewGroup pills = root.findViewById(R.id.llCategoryFilter);
        // The fourth pill is expected to be Premium; the label check fails clearly if the pill
        // order changes.
        TextView premium = (TextView) pills.getChildAt(3);
        assertEquals("Premium", premium.getText().toString());
        premium.performClick();

        // Only the paid title outside the Top 10 is left for both grids.
        assertTrue(grids().toString(), StandIn.idleUntil(() -> grids().size() == 2
                && grids().stream().allMatch(url -> url.endsWith("/img/movie_12_poster.png"))));
        // The chosen pill turns fully white while the first pill drops to semi-transparent white
        // (0x99FFFFFF).
        assertEquals(Color.WHITE, premium.getCurrentTextColor());
        assertEquals(0x99FFFFFF, ((TextView) pills.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void posterOpensMovieDetailsWithId() {
        ((RecyclerView) root.findViewById(R.id.rvForYou)).getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("12", started.getStringExtra("Id"));
    }

    @Test
    public void watchListAddsForSignedInUserAndOnlyToastsWhenSignedOut() {
        // The overflow icon on the first Featured card; the same view is clicked in both phases of
        // the test.
        View more = ((RecyclerView) root.findViewById(R.id.rvFeatured)).getChildAt(0).findViewById(R.id.ivMore);
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not shown for real, so the test calls its click listener directly with the
        // watch-list item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_movie_card_watchlist));
        // Signed out, the only result is a toast asking the user to log in first.
        assertEquals(activity.getString(R.string.login_first_watch_list), ShadowToast.getTextOfLatestToast());

        StandIn.signIn(activity, "movie-user");
        more.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_movie_card_watchlist));
        // The user leaves the tab before the server replies; its message still shows
        activity.navigateToTopTab(TopNavigationComponent.Tab.HOME);
        // Waits, because the success toast only follows the server reply.
        assertTrue(StandIn.idleUntil(() -> "Added to watch list".equals(ShadowToast.getTextOfLatestToast())));
    }
}
