/*
 * Binds one channel row, whose single programme spans ten minutes either side of now, through a
 * real view holder and checks its texts, the programme progress and the hidden next line.
 */
package com.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.item.LiveChannelItem;
import com.app.item.LiveChannelItemTest;
import com.app.truefutv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LiveChannelRowAdapterTest {

    @Test
    public void bindsChannelRowInAppTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The theme is set before the holder's views are inflated with this activity as context.
        activity.setTheme(R.style.AppTheme);
        long now = System.currentTimeMillis();
        LiveChannelItem item = new LiveChannelItem();
        item.setChannelId("1");
        item.setChannelName("Metro News 24");
        // Starts 600,000 ms before now and ends 600,000 ms after, so now sits at the midpoint and
        // progress should read 50.
        item.setProgramSchedule(new ArrayList<>(Collections.singletonList(
                LiveChannelItemTest.program("Morning Desk", now - 600_000L, now + 600_000L))));
        // The same now as the programme bounds, so the expected progress is exact.
        item.updateRuntimeState(now);
        LiveChannelRowAdapter adapter = new LiveChannelRowAdapter();
        adapter.setItems(new ArrayList<>(Collections.singletonList(item)));

        LiveChannelRowAdapter.ChannelHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);

        View row = holder.itemView;
        assertEquals("Metro News 24", ((TextView) row.findViewById(R.id.tvChannelName)).getText().toString());
        assertEquals(activity.getString(R.string.live_channels_subtitle_fallback),
                ((TextView) row.findViewById(R.id.tvChannelSubtitle)).getText().toString());
        assertEquals("Morning Desk", ((TextView) row.findViewById(R.id.tvProgramTitle)).getText().toString());
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.progressProgram)).getProgress());
        // With one programme there is no next title, and the row is expected to hide that line.
        assertEquals(View.GONE, row.findViewById(R.id.tvNextProgram).getVisibility());
    }
}
