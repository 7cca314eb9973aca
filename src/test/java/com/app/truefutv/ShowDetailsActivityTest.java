package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.app.fragment.ExoPlayerFragmentTest.player;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.app.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsActivityTest {

    @Test
    public void tappingAnEpisodePlaysItAndPausingSavesItsProgress() throws Exception {
        StandIn.ensureServer();
        // Taken before the activity starts, so serverLog(logStart) holds only this test's
        // requests.
        long logStart = StandIn.serverLogSize();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailsActivity.class).putExtra("Id", "1");
        ActivityController<ShowDetailsActivity> controller = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup();
        ShowDetailsActivity activity = controller.get();
        LinearLayout seasons = activity.findViewById(R.id.llSeasons);
        // Harbor Lights: a line for season 1, its three episodes, a line for season 2, its two
        assertTrue(StandIn.idleUntil(() -> seasons.getChildCount() == 7));
        // Child 0 is season 1's line and child 1 its first episode, so child 2 is the second
        // episode.
        TextView episode = (TextView) seasons.getChildAt(2);
        assertEquals("2. The Keeper · 45m", episode.getText().toString());

        episode.performClick();
        // Waiting until the position is past 0 ensures there is progress for the pause to save.
        assertTrue(StandIn.idleUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY
                && player(activity).getCurrentPosition() > 0));
        assertTrue(StandIn.serverLog(logStart).contains("GET /stream/episode_10102.wav"));

        controller.pause();
        // Progress is stored under "show_ep_" plus the same episode id that the stream path uses.
        assertTrue(MyApplication.getInstance().getPlaybackPositionMs("show_ep_10102") > 0);
        controller.destroy();
    }
}
