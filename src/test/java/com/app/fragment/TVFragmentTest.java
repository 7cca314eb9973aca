/*
 * Exercises the Channels tab of MainActivity. The @Before opens it, keeps the TVFragment with its
 * pill and channel lists, and waits for four categories and at least one channel. row forces a
 * layout of the channel list so any adapter position has a view holder, and tapPill clicks a
 * category. Playback tests find the child fragment tagged live_inline_player and read the player
 * of its PlayerView. They pause or resume that fragment alone with setMaxLifecycle, and use the
 * server log to check which stream URLs were requested and in what order.
 */
package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemPlayer;
import com.app.testutil.StandIn;
import com.app.truefutv.MainActivity;
import com.app.truefutv.R;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.TopNavigationComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Channels tab of MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest {

    /**
     * Kept so the fullscreen test can pause and resume the whole activity.
     */
    private ActivityController<MainActivity> controller;
    private TVFragment tv;
    private RecyclerView pills;
    private RecyclerView channels;

    @Before
    public void openChannelsTab() throws Exception {
        StandIn.ensureServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.navigateToTopTab(TopNavigationComponent.Tab.CHANNELS);
        StandIn.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.Container) != null);
        tv = (TVFragment) activity.getSupportFragmentManager().findFragmentById(R.id.Container);
        pills = tv.requireView().findViewById(R.id.rvCategoryPills);
        channels = tv.requireView().findViewById(R.id.rvLiveChannels);
        assertTrue(StandIn.idleUntil(() -> pills.getAdapter().getItemCount() == 4 && rowCount() > 0));
    }

    private int rowCount() {
        return channels.getAdapter().getItemCount();
    }

    // The row view of an adapter position, laid out
    private View row(int position) {
        // Measures at a fixed 1080 by 4000 px and lays out, so rows outside the normal viewport
        // get view holders; it is redone on each call because the list may have changed since the
        // last one.
        channels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        channels.layout(0, 0, 1080, 4000);
        return channels.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tapPill(int position) {
        pills.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void showsCategoriesAndTheChosenCategorysChannels() {
        TextView firstPill = pills.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCategoryName);
        assertEquals("News", firstPill.getText().toString());
        assertTrue(StandIn.idleUntil(() -> pills.getHeight() > 0));
        // The first category, News, lists two channels; after the tap the second category also
        // lists two, led by Sport Arena.
        assertEquals(2, rowCount());
        assertEquals("Metro News 24", text(row(0), R.id.tvChannelName));
        tapPill(1);
        assertTrue(StandIn.idleUntil(() -> "Sport Arena".equals(text(row(0), R.id.tvChannelName))));
        assertEquals(2, rowCount());
    }

    @Test
    public void rowShowsTheCurrentProgrammeAndProgressFromTheGuide() {
        // World Report's list and details replies carry no programme: only /epg.xml has it (30 min slots)
        String[] titles = {"Global Headlines", "Inside Politics", "World Markets"};
        // Index of the current 30-minute slot since the epoch; slot % 3 picks the title, so, for
        // example, slot 10 gives Inside Politics now and World Markets next.
        long slot = System.currentTimeMillis() / 1000 / 1800;
        assertTrue(StandIn.idleUntil(() -> titles[(int) (slot % 3)].equals(text(row(1), R.id.tvProgramTitle))));
        View row = row(1);
        assertEquals("A seguir: " + titles[(int) ((slot + 1) % 3)], text(row, R.id.tvNextProgram));
        assertTrue(text(row, R.id.tvProgramWindow).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        // Seconds into the current slot, as a percent of 1800 s; 900 s gives 50, and the tolerance
        // of 1 allows for time passing between the two readings.
        long elapsed = System.currentTimeMillis() / 1000 - slot * 1800;
        assertEquals(elapsed * 100 / 1800, ((ProgressBar) row.findViewById(R.id.progressProgram)).getProgress(), 1);
    }

    @Test
    public void tappingAChannelPlaysItsPlaylistsRedirectTarget() throws Exception {
        long logStart = StandIn.serverLogSize();
        // The third category, where Laugh Hub is expected as the second row.
        tapPill(2);
        // Laugh Hub has no stream in list replies, so the tap fetches its details first
        assertTrue(StandIn.idleUntil(() -> "Laugh Hub".equals(text(row(1), R.id.tvChannelName))));
        row(1).performClick();
        assertTrue(StandIn.idleUntil(() -> tv.getChildFragmentManager().findFragmentByTag("live_inline_player") != null));
        Fragment player = tv.getChildFragmentManager().findFragmentByTag("live_inline_player");
        // The inline player gets its sources through the playerData argument; here the default URL
        // is the channel's playlist.
        ItemPlayer item = player.requireArguments().getParcelable("playerData");
        assertTrue(item.getDefaultUrl().endsWith("/stream/tv_6.m3u8"));
        // The player is handed the URL that the playlist URL redirects to, and plays it
        Player[] exo = {null};
        // exo[0] keeps the player found inside the lambda, since a lambda cannot assign a local
        // variable.
        assertTrue(StandIn.idleUntil(() -> (exo[0] = ((PlayerView) player.requireView().findViewById(R.id.exoPlayerView)).getPlayer()) != null
                && exo[0].getPlaybackState() == Player.STATE_READY));
        assertTrue(exo[0].getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/stream/tv_6.wav"));
        String log = StandIn.serverLog(logStart);
        int playlist = log.indexOf("GET /stream/tv_6.m3u8");
        // The media GET must follow the playlist GET, showing the playlist was fetched first and
        // its target was played.
        assertTrue(playlist >= 0 && log.indexOf("GET /stream/tv_6.wav", playlist) > playlist);
    }

    @Test
    public void emptyCategoryShowsNotFound() {
        // The fourth category has no channels.
        tapPill(3);
        assertTrue(StandIn.idleUntil(() -> tv.requireView().findViewById(R.id.lyt_not_found).getVisibility() == View.VISIBLE));
        assertEquals(0, rowCount());
    }

    // The player of the live_inline_player fragment, once it has one
    private static Player exo(Fragment player) {
        return ((PlayerView) player.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private static boolean plays(Fragment player, String stream) {
        // The player is null until the fragment builds one, so plays returns false in that case
        // instead of failing.
        Player exo = exo(player);
        return exo != null && exo.getPlaybackState() == Player.STATE_READY
                && exo.getCurrentMediaItem().localConfiguration.uri.toString().endsWith(stream);
    }

    private Fragment tapFirstChannel() {
        row(0).performClick();
        // Runs the tap's transaction at once, so callers can limit the fragment's lifecycle before
        // playback starts.
        tv.getChildFragmentManager().executePendingTransactions();
        return tv.getChildFragmentManager().findFragmentByTag("live_inline_player");
    }

    // Pauses (STARTED) or resumes (RESUMED) the player alone, as its host's lifecycle would
    private void limitPlayer(Fragment player, Lifecycle.State state) {
        // setMaxLifecycle caps this fragment's state only, and commitNow applies the cap before
        // the next step.
        tv.getChildFragmentManager().beginTransaction().setMaxLifecycle(player, state).commitNow();
    }

    @Test
    public void aPlayerPausedWhileItsPlaylistIsResolvedPlaysOnResume() throws Exception {
        long logStart = StandIn.serverLogSize();
        Fragment player = tapFirstChannel();
        limitPlayer(player, Lifecycle.State.STARTED);
        // The playlist is requested while the player is paused; after 500 ms of idling no player
        // exists yet, and one must appear only after the resume.
        assertTrue(StandIn.idleUntil(() -> StandIn.serverLog(logStart).contains("GET /stream/tv_1.m3u8")));
        long resolved = System.currentTimeMillis() + 500;
        StandIn.idleUntil(() -> System.currentTimeMillis() > resolved);
        assertNull(exo(player));
        limitPlayer(player, Lifecycle.State.RESUMED);
        assertTrue(StandIn.idleUntil(() -> plays(player, "/stream/tv_1.wav")));
    }

    @Test
    public void aFailureWhilePausedStartsTheNextSourceOnlyOnResume() {
        // A live item whose default URL is missing on the server and whose backup URL plays.
        ItemPlayer item = new ItemPlayer();
        item.setDefaultUrl(Constant.SERVER_URL + "stream/tv_missing.wav");
        item.setBackupUrl2(Constant.SERVER_URL + "stream/tv_1.wav");
        item.setLive(true);
        Fragment player = TVExoPlayerFragment.newInstance(item);
        tv.getChildFragmentManager().beginTransaction().replace(R.id.inlinePlayerContainer, player, "live_inline_player").commitNow();
        limitPlayer(player, Lifecycle.State.STARTED);
        // Waits for either the failure or playback of the backup; the next check requires the
        // missing URL still to be current, so the switch to the backup has to wait for the resume.
        assertTrue(StandIn.idleUntil(() -> exo(player).getPlayerError() != null || plays(player, "/stream/tv_1.wav")));
        assertTrue(exo(player).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/stream/tv_missing.wav"));
        limitPlayer(player, Lifecycle.State.RESUMED);
        assertTrue(StandIn.idleUntil(() -> plays(player, "/stream/tv_1.wav")));
    }

    @Test
    public void aPlayerWhoseViewIsRebuiltPlaysAgain() {
        Fragment player = tapFirstChannel();
        // Detaching and attaching destroys and recreates the fragment's view, so the player must
        // be set up again on the new PlayerView.
        tv.getChildFragmentManager().beginTransaction().detach(player).commitNow();
        tv.getChildFragmentManager().beginTransaction().attach(player).commitNow();
        assertTrue(StandIn.idleUntil(() -> plays(player, "/stream/tv_1.wav")));
    }

    @Test
    public void pausingInFullscreenLeavesIt() {
        row(0).performClick();
        assertTrue(StandIn.idleUntil(() -> tv.getChildFragmentManager().findFragmentByTag("live_inline_player") != null));
        // Posts a fullscreen event on the global bus, as the player's own control would.
        Events.FullScreen fullScreen = new Events.FullScreen();
        fullScreen.setFullScreen(true);
        GlobalBus.getBus().post(fullScreen);
        // The pause removes the player, and with it the only control that leaves fullscreen
        controller.pause().resume();
        // channelPanel showing again means fullscreen was left, even though the control that
        // normally leaves it was removed.
        assertEquals(View.VISIBLE, tv.requireView().findViewById(R.id.channelPanel).getVisibility());
    }
}
