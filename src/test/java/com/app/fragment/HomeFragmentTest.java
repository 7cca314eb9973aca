package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.testutil.StandIn;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;
    private RecyclerView sections;

    @Before
    public void setUp() throws Exception {
        StandIn.ensureServer();
    }

    /** Launches the app and waits until Home shows the server's seven sections. */
    private void startOnline() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sections = activity.findViewById(R.id.rv_home);
        assertTrue(StandIn.idleUntil(() -> sections.getChildCount() == 7));
    }

    private View card(int section, int position) {
        return ((RecyclerView) sections.getChildAt(section).findViewById(R.id.rvHomeContent)).getChildAt(position);
    }

    @Test
    public void startsOnHomeWithServerSliderAndSections() {
        startOnline();
        assertEquals("Iron Horizon", ((TextView) activity.findViewById(R.id.tvHeroTitle)).getText().toString());
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.llSliderIndicator)).getChildCount());
        assertEquals("Action Movies", ((TextView) sections.getChildAt(0).findViewById(R.id.tvHomeTitle)).getText().toString());
        assertTrue(MyApplication.getInstance().getHomePayload().contains("Binge-worthy Dramas"));
    }

    @Test
    public void cardOpensItsDetails() {
        startOnline();
        card(0, 0).performClick();
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("1", movie.getStringExtra("Id"));
        card(2, 0).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("1", show.getStringExtra("Id"));
    }

    @Test
    public void genreShortcutOpensTheGenreList() {
        startOnline();
        ((RecyclerView) activity.findViewById(R.id.rvGenreShortcuts)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenreCatalogActivity.class.getName(), intent.getComponent().getClassName());
        RecyclerView grid = Robolectric.buildActivity(GenreCatalogActivity.class, intent).setup().get()
                .findViewById(R.id.rvCatalog);
        assertTrue(StandIn.idleUntil(() -> grid.getChildCount() == 5));
        assertEquals("Iron Horizon", ((TextView) grid.getChildAt(0).findViewById(R.id.tvCardTitle)).getText().toString());
    }

    @Test
    public void sectionHeaderOpensItsListAndBackRestoresHome() {
        startOnline();
        sections.getChildAt(0).findViewById(R.id.lytHomeHeader).performClick();
        assertTrue(StandIn.idleUntil(() -> activity.findViewById(R.id.rvCatalog) != null
                && ((RecyclerView) activity.findViewById(R.id.rvCatalog)).getChildCount() == 5));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomNavigation).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        StandIn.idleUntil(() -> activity.findViewById(R.id.rvCatalog) == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void offlineStartShowsTheCachedPayload() {
        MyApplication.getInstance().saveHomePayload("{\"VIDEO_STREAMING_APP\":{\"slider\":[{\"slider_post_id\":\"1\","
                + "\"slider_title\":\"Cached Hero\",\"slider_description\":\"D\"}],\"home_sections\":[{\"home_id\":\"7\","
                + "\"home_title\":\"Cached Row\",\"home_content\":[{\"video_id\":\"1\",\"video_title\":\"M\"}]}]}}");
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sections = activity.findViewById(R.id.rv_home);
        assertTrue(StandIn.idleUntil(() -> sections.getChildCount() == 1));
        assertEquals("Cached Hero", ((TextView) activity.findViewById(R.id.tvHeroTitle)).getText().toString());
        assertEquals("Cached Row", ((TextView) sections.getChildAt(0).findViewById(R.id.tvHomeTitle)).getText().toString());
    }
}
