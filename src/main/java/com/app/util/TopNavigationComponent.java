package com.app.util;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.app.truefutv.R;

/**
 * The tab bar at the top of the Home, Movies and Series screens: a plain wrapper of the
 * topNavigationContainer view (layout view_top_navigation), not a View itself.
 */
public class TopNavigationComponent {

    public enum Tab { HOME, MOVIES, SERIES, CHANNELS }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
    }

    private final View rootView;
    private final TextView[] tabViews = new TextView[Tab.values().length];
    private final int basePaddingTop;

    public TopNavigationComponent(View rootView) {
        this.rootView = rootView;
        this.basePaddingTop = rootView.getPaddingTop();
        tabViews[Tab.HOME.ordinal()] = rootView.findViewById(R.id.tabHome);
        tabViews[Tab.MOVIES.ordinal()] = rootView.findViewById(R.id.tabMovies);
        tabViews[Tab.SERIES.ordinal()] = rootView.findViewById(R.id.tabSeries);
        tabViews[Tab.CHANNELS.ordinal()] = rootView.findViewById(R.id.tabChannels);
    }

    public View getRootView() {
        return rootView;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        for (Tab tab : Tab.values()) {
            // The highlight is left to the screen that shows the bar (setActiveTab).
            tabViews[tab.ordinal()].setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTabSelected(tab);
                }
            });
        }
    }

    public void setOnNotificationClickListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.btnNotifications).setOnClickListener(listener);
    }

    public void setOnProfileClickListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.btnProfile).setOnClickListener(listener);
    }

    /** The active tab is white and bold, the others dimmed. */
    public void setActiveTab(Tab active, boolean animate) {
        for (Tab tab : Tab.values()) {
            TextView view = tabViews[tab.ordinal()];
            boolean selected = tab == active;
            view.setSelected(selected);
            view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (animate) {
                view.animate().alpha(selected ? 1f : 0.6f).setDuration(150).start();
            } else {
                view.setAlpha(selected ? 1f : 0.6f);
            }
        }
    }

    /** Pads the bar below the status bar, plus extra spacing. */
    public void applyTopInset(int statusBarHeightPx, int extraTopPx) {
        rootView.setPadding(rootView.getPaddingLeft(), basePaddingTop + statusBarHeightPx + extraTopPx,
                rootView.getPaddingRight(), rootView.getPaddingBottom());
    }
}
