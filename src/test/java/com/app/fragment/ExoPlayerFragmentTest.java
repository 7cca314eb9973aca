package com.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.app.item.ItemPlayer;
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

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerFragmentTest {
    private static final Path LOG = Paths.get("target/stub-server.log");
    private long logStart;
    private ActivityController<? extends AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandIn.ensureServer();
        logStart = Files.size(LOG);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void movieDetailsShowsTheMovieAndPlaysItsStream() {
        AppCompatActivity activity = openMovie("1");
        TextView title = activity.findViewById(R.id.txtMovieTitle);
        assertTrue(StandIn.idleUntil(() -> "Iron Horizon".equals(title.getText().toString())));
        assertTrue(((TextView) activity.findViewById(R.id.txtMovieDescription)).getText().toString().startsWith("A salvage pilot"));
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("GET /stream/movie_1_en_480p.m3u8")));
        ExoPlayerFragment fragment = (ExoPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
        assertEquals("movie_1", ((ItemPlayer) fragment.requireArguments().getParcelable("playerData")).getPlaybackKey());
    }

    @Test
    public void failingSourceMovesToTheNextCandidateThenShowsRetry() {
        AppCompatActivity activity = openMovie("1");
        assertTrue(StandIn.idleUntil(() -> activity.findViewById(R.id.btn_try_again) != null
                && activity.findViewById(R.id.btn_try_again).getVisibility() == View.VISIBLE));
        String log = serverLog();
        int variant = log.indexOf("GET /stream/movie_1_en_480p.m3u8");
        assertTrue(variant >= 0 && log.indexOf("GET /stream/movie_1.m3u8", variant) > variant);
    }

    @Test
    public void choosingAQualityReloadsThatVariant() {
        AppCompatActivity activity = openMovie("1");
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("GET /stream/movie_1_en_480p.m3u8")));
        activity.findViewById(R.id.btn_controller_settings).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnQualityTrack).performClick();
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        qualities.getListView().performItemClick(null, 2, 2);
        qualities.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.btnOk).performClick();
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("GET /stream/movie_1_en_1080p.m3u8")));
    }

    @Test
    public void resumesTheSavedPositionAndSavesProgress() throws Exception {
        StandIn.signIn(RuntimeEnvironment.getApplication(), "5");
        MyApplication.getInstance().savePlaybackProgress("movie_1", 6000, 999999);
        ItemPlayer item = new ItemPlayer();
        item.setDefaultUrl(silentWav(10).toURI().toString());
        item.setPlaybackKey("movie_1");
        item.setPlaybackContentType("Movie");
        item.setPlaybackContentId("1");
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ExoPlayerFragment fragment = ExoPlayerFragment.newInstance(item);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Player player = ((PlayerView) fragment.requireView().findViewById(R.id.exoPlayerView)).getPlayer();
        long[] seekedTo = {-1};
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seekedTo[0] = newPosition.positionMs;
                }
            }
        });
        assertTrue(StandIn.idleUntil(() -> seekedTo[0] >= 0 && player.getPlaybackState() >= Player.STATE_READY));
        assertEquals(6000, seekedTo[0]);

        controller.pause();
        // Saved again with the real 10 s duration: at least the resumed 60 %.
        assertTrue(MyApplication.getInstance().getPlaybackProgressPercent("movie_1") >= 60);
        assertTrue(StandIn.idleUntil(() -> serverLog().contains("POST /api/v1/playback_progress")));
    }

    private AppCompatActivity openMovie(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class).putExtra("Id", id);
        controller = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup();
        return controller.get();
    }

    private String serverLog() {
        try {
            byte[] bytes = Files.readAllBytes(LOG);
            return new String(bytes, (int) logStart, bytes.length - (int) logStart, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mono 16-bit 8 kHz WAV file of silence, seconds long. */
    private static File silentWav(int seconds) throws Exception {
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        File file = File.createTempFile("silence", ".wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
