/*
 * A PlayerView subclass that turns the controller on at creation and pads the custom controller's
 * top bar and bottom container by the system bar and display cutout insets. Every constructor
 * calls init, which installs the insets listener. onAttachedToWindow then requests a new inset
 * pass so the padding is applied once the view is in a window.
 */
package com.app.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.ui.PlayerView;

import com.app.truefutv.R;

public class NeoVideoPlayerView extends PlayerView {

    public NeoVideoPlayerView(Context context) {
        super(context);
        init();
    }

    public NeoVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NeoVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setUseController(true);
        setControllerHideOnTouch(true);
        setControllerAutoShow(true);
        // Turns off clipping so the padded overlay children can draw outside their own bounds.
        setClipChildren(false);
        setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            applyOverlayInsets(insets);
            // Returns the insets unconsumed so child views still receive them.
            return insets;
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewCompat.requestApplyInsets(this);
    }

    private void applyOverlayInsets(WindowInsetsCompat insets) {
        // Takes the larger of the system bar and display cutout insets on each edge, so a notch
        // deeper than the status bar still clears the top bar.
        Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());

        View topBar = findViewById(R.id.player_top_bar);
        if (topBar != null) {
            // Fixed dp padding plus the top inset. For example, at density 2.75 with a 66 px
            // inset, the top padding is 33 + 66 = 99 px.
            topBar.setPadding(
                    dp(16),
                    dp(12) + safe.top,
                    dp(16),
                    dp(8)
            );
        }

        View bottomContainer = findViewById(R.id.player_bottom_container);
        if (bottomContainer != null) {
            bottomContainer.setPadding(
                    dp(16),
                    dp(8),
                    dp(16),
                    dp(16) + safe.bottom
            );
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, 16 dp at density 2.625 gives 42 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
