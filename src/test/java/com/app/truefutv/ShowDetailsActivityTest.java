package com.app.truefutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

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
        long logStart = StandIn.serverLogSize();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailsActivity.class).putExtra("Id", "1");
        ActivityController<ShowDetailsActivity> controller = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup();
        ShowDetailsActivity activity = controller.get();
        LinearLayout seasons = activity.findViewById(R.id.llSeasons);
        // Harbor Lights: a line for season 1, its three episodes, a line for season 2, its two
        assertTrue(StandIn.idleUntil(() -> seasons.getChildCount() == 7));
        TextView episode = (TextView) seasons.getChildAt(2);
        assertEquals("2. The Keeper · 45m", episode.getText().toString());

        episode.performClick();
        Player[] player = {null};
        assertTrue(StandIn.idleUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
            player[0] = fragment == null ? null : ((PlayerView) fragment.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
            return player[0] != null && player[0].getPlaybackState() == Player.STATE_READY && player[0].getCurrentPosition() > 0;
        }));
        assertTrue(StandIn.serverLog(logStart).contains("GET /stream/episode_10102.wav"));

        controller.pause();
        assertTrue(MyApplication.getInstance().getPlaybackPositionMs("show_ep_10102") > 0);
        controller.destroy();
    }
}
