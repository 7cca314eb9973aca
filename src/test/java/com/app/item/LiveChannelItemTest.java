/*
 * Checks how LiveChannelItem picks the current programme from a schedule and derives the progress,
 * remaining time and time window at a given instant. program builds a ProgramSnapshot with a fixed
 * rating and is public static so other tests can reuse it.
 */
package com.app.item;

import static org.junit.Assert.assertEquals;

import com.app.util.LiveEpgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveChannelItemTest {

    private static final long MIN = 60_000L;

    public static LiveEpgService.ProgramSnapshot program(String title, long startMs, long endMs) {
        LiveEpgService.ProgramSnapshot snapshot = new LiveEpgService.ProgramSnapshot();
        snapshot.title = title;
        snapshot.startMs = startMs;
        snapshot.endMs = endMs;
        snapshot.contentRating = "12";
        return snapshot;
    }

    @Test
    public void scheduleChoosesCurrentEntryWithProgressRemainingAndWindow() {
        // A fixed instant keeps every figure independent of the real clock.
        long now = 1_800_000_000_000L;
        LiveChannelItem item = new LiveChannelItem();
        // Now On runs 59.5 min starting 15 min ago: 15 of 59.5 min is 25.2 percent, asserted as
        // 25, and the 44.5 min left is asserted as 45m.
        item.setProgramSchedule(new ArrayList<>(Arrays.asList(
                program("Earlier", now - 90 * MIN, now - 30 * MIN),
                program("Now On", now - 15 * MIN, now + 45 * MIN - 30_000L),
                program("Later", now + 45 * MIN, now + 105 * MIN))));

        item.updateRuntimeState(now);

        assertEquals("Now On", item.getCurrentProgramTitle());
        assertEquals("Later", item.getNextProgramTitle());
        assertEquals(25, item.getProgressPercent());
        assertEquals("45m restante", item.getRemainingTimeText());
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(hhmm.format(new Date(now - 15 * MIN)) + " - " + hhmm.format(new Date(now + 45 * MIN - 30_000L)),
                item.getScheduleWindowText());

        // Between programmes the upcoming one is chosen; past the last one, the last stays.
        item.updateRuntimeState(now - 20 * MIN);
        // At 20 min before now, Earlier has ended and Now On has not begun, so Now On is chosen
        // with 0 progress.
        assertEquals("Now On", item.getCurrentProgramTitle());
        assertEquals(0, item.getProgressPercent());
        // At 200 min after now, Later ended at 105 min, yet it stays current with 0m left and 100
        // percent progress.
        item.updateRuntimeState(now + 200 * MIN);
        assertEquals("Later", item.getCurrentProgramTitle());
        assertEquals("0m restante", item.getRemainingTimeText());
        assertEquals(100, item.getProgressPercent());
    }
}
