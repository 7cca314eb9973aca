package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A short screen, so that page 1 (6 shows) fills the grid and its last row stays out of view.
@Config(qualifiers = "w360dp-h320dp")
@RunWith(RobolectricTestRunner.class)
public class GenreCatalogActivityTest {

    private RecyclerView grid;

    /**
     * Reads titles only from the grid's attached children, so a title counts once its card is laid
     * out, not merely once the adapter holds it.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvCardTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void dramaLoadsItsSecondPageOnScrollToTheEnd() throws Exception {
        StandIn.ensureServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreCatalogActivity.class)
                .putExtra("content_type", "Shows").putExtra("genre_id", "2").putExtra("title", "Drama");
        GenreCatalogActivity activity = Robolectric.buildActivity(GenreCatalogActivity.class, intent).setup().get();
        grid = activity.findViewById(R.id.rvCatalog);
        assertTrue(StandIn.idleUntil(() -> titles().contains("Harbor Lights")));
        // Page 1 gives six shows.
        assertEquals(6, grid.getAdapter().getItemCount());
        grid.scrollBy(0, grid.getHeight());
        // A count of 7 means the second page was fetched and appended with one more show;
        // scrolling by a full grid height reaches the end that triggers it.
        assertTrue(StandIn.idleUntil(() -> grid.getAdapter().getItemCount() == 7));
        // The appended card lies past the old end, so a second scroll is needed before titles()
        // can find it.
        grid.scrollBy(0, grid.getHeight());
        assertTrue(StandIn.idleUntil(() -> titles().contains("Lakeside Letters")));
    }
}
