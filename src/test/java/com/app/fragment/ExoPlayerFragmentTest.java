/*
 * Drives MovieDetailsActivity under Robolectric against the server that StandIn keeps running, and
 * checks the embedded player partly through the server's request log. Each test opens a movie with
 * openMovie, which stores the activity controller so tearDown can destroy it. setUp records the
 * log size first, so serverLog returns only the requests made during this test. Assertions wait
 * with StandIn.idleUntil until a condition holds, then match request lines such as byte-range
 * GETs. The static player helper reaches the PlayerView inside the fragment in playerContainer and
 * returns its current player, or null before that fragment exists.
 */
package com.app.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.app.testutil.StandIn;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerFragmentTest {
    /**
     * Log size taken in setUp; serverLog passes it on so that requests from earlier tests are left
     * out.
     */
    private long logStart;
    /**
     * Set only by openMovie and destroyed in tearDown, so every test must open a movie or tearDown
     * fails on a null controller.
     */
    private ActivityController<? extends AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandIn.ensureServer();
        logStart = StandIn.serverLogSize();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void movieDetailsPlaysTheMoviesStreamFromTheSavedPosition() {
        // Signs in and saves 600000 ms (10 min) of progress for movie_1 before the activity opens,
        // so the player has a position to resume from.
        StandIn.signIn(RuntimeEnvironment.getApplication(), "5");
        MyApplication.getInstance().savePlaybackProgress("movie_1", 600000, 7680000);
        AppCompatActivity activity = openMovie("1");
        TextView title = activity.findViewById(R.id.txtMovieTitle);
        // The title comes from the server reply rather than the layout, so the test waits for it
        // before reading the description.
        assertTrue(StandIn.idleUntil(() -> "Iron Horizon".equals(title.getText().toString())));
        assertTrue(((TextView) activity.findViewById(R.id.txtMovieDescription)).getText().toString().startsWith("A salvage pilot"));
        // Reaching READY at or past 600000 ms shows the saved progress was applied before playback
        // started, rather than a start from zero.
        assertTrue(StandIn.idleUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY
                && player(activity).getCurrentPosition() >= 600000));
        // The resume asks the server for the WAV from the saved 10 min on (44 header bytes, 16 bytes a ms), far
        // beyond what the player loads before its first READY
        assertTrue(serverLog().contains("GET /stream/movie_1_en_480p.wav bytes=9600044-"));

        // Pausing the activity must store the position locally at once and also post it to the
        // server; only the post is awaited, since it is asynchronous.
        controller.pause();
        assertTrue(MyApplication.getInstance().getPlaybackPositionMs("movie_1") >= 600000);
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("POST /api/v1/playback_progress")));
    }

    @Test
    public void aSourceTheServerLacksMovesToTheNextCandidateWhichPlays() {
        // Movie 3's first candidate lives under /stream/retired/, which the server lacks, so the
        // player has to fall back to the plain movie_3.wav and play that.
        AppCompatActivity activity = openMovie("3");
        assertTrue(StandIn.idleUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY));
        assertTrue(player(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/stream/movie_3.wav"));
        String log = serverLog();
        int variant = log.indexOf("GET /stream/retired/movie_3_en_720p.wav");
        // The fallback GET must appear after the failed variant's GET in the log, which proves the
        // order in which the candidates were tried.
        assertTrue(variant >= 0 && log.indexOf("GET /stream/movie_3.wav", variant) > variant);
    }

    @Test
    public void choosingAQualityReloadsThatVariant() {
        AppCompatActivity activity = openMovie("1");
        assertTrue(StandIn.idleUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY));
        // Seeks to 10 min and waits for the matching range request, so the quality change below
        // starts from a known position.
        player(activity).seekTo(600000);
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("GET /stream/movie_1_en_480p.wav bytes=9600044-")));
        // Opens the settings sheet, then the quality list; item 2 is chosen and confirmed, and the
        // sheet's OK applies it as the 1080p variant the pattern expects.
        activity.findViewById(R.id.btn_controller_settings).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnQualityTrack).performClick();
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        qualities.getListView().performItemClick(null, 2, 2);
        qualities.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the confirmed choice is handled before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.btnOk).performClick();
        // The new variant goes on from where the old one was, not from a stored older position
        Pattern resumed = Pattern.compile("GET /stream/movie_1_en_1080p.wav bytes=(\\d+)-");
        // Scans every 1080p range request in the log; one starting at or beyond byte 9600044
        // passes, so a request from the file's start alone fails.
        assertTrue(StandIn.idleUntil(() -> {
            Matcher range = resumed.matcher(serverLog());
            while (range.find()) {
                if (Long.parseLong(range.group(1)) >= 9600044) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** The current ExoPlayer (rebuilt on each source) of the ExoPlayerFragment in the activity's playerContainer. */
    public static Player player(AppCompatActivity activity) {
        // Null until the fragment has been added, which is why waiting callers check for null
        // before they read the playback state.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        return fragment == null ? null : ((PlayerView) fragment.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private AppCompatActivity openMovie(String id) {
        // The Id extra selects the movie; setup() takes the activity through create, start and
        // resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class).putExtra("Id", id);
        controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        return controller.get();
    }

    private String serverLog() {
        return StandIn.serverLog(logStart);
    }
}
