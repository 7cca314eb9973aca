/*
 * Hosts a player fragment in a details screen and rearranges the screen when the player announces
 * fullscreen or portrait-player mode on the event bus. A subclass calls hostPlayer after
 * setContentView, which stores the container's layout height and registers for events. play then
 * swaps a new player fragment into the container. Both event handlers store their flag and call
 * applyPlayerMode, which derives the orientation, container height, details visibility and system
 * bars from the two flags together. The registration lasts until onDestroy.
 */
package com.app.truefutv;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.app.fragment.ExoPlayerFragment;
import com.app.item.ItemPlayer;
import com.app.util.Events;
import com.app.util.GlobalBus;

import org.greenrobot.eventbus.Subscribe;

/**
 * A details screen that plays in ExoPlayerFragment in its R.id.playerContainer. The player's
 * fullscreen and portrait modes give it the whole screen, fullscreen in landscape.
 */
public abstract class PlayerHostActivity extends AppCompatActivity {
    private View playerContainer;
    private View details;
    /**
     * Height taken from the layout before any mode changes it, restored when neither mode is on.
     */
    private int playerHeight;
    /**
     * The two flags are kept apart so that leaving one mode while the other is still on keeps the
     * whole-screen layout instead of restoring the normal one.
     */
    private boolean fullScreen;
    private boolean portraitPlayerMode;

    /** Called after setContentView with the view that the player hides when it takes the whole screen. */
    protected void hostPlayer(View details) {
        this.details = details;
        playerContainer = findViewById(R.id.playerContainer);
        playerHeight = playerContainer.getLayoutParams().height;
        // Registering only after both views are stored matters because applyPlayerMode
        // dereferences playerContainer and details on every event.
        GlobalBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    protected void play(ItemPlayer itemPlayer) {
        playerContainer.setVisibility(View.VISIBLE);
        // replace drops any earlier player fragment, so each call starts a fresh player;
        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.playerContainer, ExoPlayerFragment.newInstance(itemPlayer))
                .commitAllowingStateLoss();
    }

    @Subscribe
    public void onFullScreenChanged(Events.FullScreen event) {
        fullScreen = event.isFullScreen();
        applyPlayerMode();
    }

    @Subscribe
    public void onPortraitPlayerModeChanged(Events.PortraitPlayerMode event) {
        portraitPlayerMode = event.isEnabled();
        applyPlayerMode();
    }

    private void applyPlayerMode() {
        boolean wholeScreen = fullScreen || portraitPlayerMode;
        // Fullscreen wins over portrait mode: both on gives sensor landscape, only portrait gives
        // portrait, and neither hands the orientation back to the system.
        setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : portraitPlayerMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The LayoutParams object is changed in place, which does not lay the view out again by
        // itself, so requestLayout follows.
        playerContainer.getLayoutParams().height = wholeScreen ? ViewGroup.LayoutParams.MATCH_PARENT : playerHeight;
        playerContainer.requestLayout();
        details.setVisibility(wholeScreen ? View.GONE : View.VISIBLE);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (wholeScreen) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
