/*
 * Lays six bare movies out in a RecyclerView tall enough to hold them all, then checks where the
 * poster tag stops showing and that a row click reports its position.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemMovie;
import com.app.truefutv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MoviePosterAdapterTest {

    @Test
    public void bindsPostersAndReportsClickPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        ArrayList<ItemMovie> movies = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ItemMovie movie = new ItemMovie();
            movie.setMovieId(String.valueOf(i));
            movies.add(movie);
        }
        MoviePosterAdapter adapter = new MoviePosterAdapter(movies, R.layout.row_movie_grid_item_premium, true);
        // An array so the lambda can write to it; -1 remains if no click arrives.
        int[] clicked = {-1};
        adapter.setOnItemClickListener(position -> clicked[0] = position);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // 4000 px of height lets all six rows be created at once; measure and layout are run by
        // hand so no frame is needed.
        root.addView(list, new FrameLayout.LayoutParams(1000, 4000));
        activity.setContentView(root);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);

        // Six children means every row was bound, so child indexes 3, 4 and 5 below are adapter
        // positions 3, 4 and 5.
        assertEquals(6, list.getChildCount());
        // The tag shows on the first four posters only.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.tvTag).getVisibility());
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.tvTag).getVisibility());
        // A click on the sixth row should reach the listener as position 5.
        list.getChildAt(5).performClick();
        assertEquals(5, clicked[0]);
    }
}
