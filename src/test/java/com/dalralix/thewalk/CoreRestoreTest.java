/*
 * Checks what WalkApplication.onCreate brings back from saved state when it is called again in the
 * same test, as on the next start. A saved mission returns as a new GameController with the chosen
 * route and the ghost's position. State with no active paths, or a truncated state.json, leaves no
 * controller at all. Accelerometer and fit reports from before the local day are deleted, while
 * the current day's reports stay.
 */
package com.dalralix.thewalk;

import android.content.Context;

import com.dalralix.thewalk.data.json.MapData;
import com.dalralix.thewalk.data.json.MissionState;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.service.googlefit.FitService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * Job 16 and the start's purge: what WalkApplication.onCreate brings back and keeps on the next
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRestoreTest extends CoreTestBase {

    @Test
    public void missionInProgressComesBackWithItsRouteAndPosition() throws Exception {
        GameController game = startStoryMission("TW-E01", prepareService(FitService.class));
        // The player takes the other branch at the fork (WorldView's tap on the junction).
        MapData map = game.getMission().getMapData();
        // Toggling path 1 switches branches at the fork, so the restored route is expected to read
        // 1, 3, 4. save() writes that route before the walk.
        game.getRoute().toggle(map.getMapPathByPathID("1"), map);
        game.save();
        // Ten minutes of walking moves the ghost onto path 3, and the restored state must match
        // that position exactly.
        app().onNewReport(walking(10, 60));

        app().onCreate();

        GameController restored = app().getGameController();
        // A different controller shows the mission was rebuilt from storage rather than the old
        // object being reused.
        assertNotSame(game, restored);
        assertArrayEquals(new String[]{"1", "3", "4"}, restored.getRoute().getPathIDs());
        assertEquals(game.getMissionState().getGhostPosition(), restored.getMissionState().getGhostPosition());
        assertEquals("3", restored.getMissionState().getGhostPosition().getPathName());
    }

    @Test
    public void stateWithoutActivePathsOrCutShortIsIgnored() throws Exception {
        MissionState state = new MissionState();
        state.setMissionCode("TW-E01");
        // A mission code with an empty active-path array counts as unusable, so no controller is
        // built.
        state.setActivePathIDs(new String[0]);
        app().writeState(state);

        app().onCreate();

        assertNull(app().getGameController());

        // A write that was cut off leaves half the file.
        try (FileOutputStream out = app().openFileOutput("state.json", Context.MODE_PRIVATE)) {
            // The JSON stops mid-array and cannot be parsed, so the next start must leave no
            // mission in progress.
            out.write("{\"missionCode\":\"TW-E01\",\"activePathIDs\":[\"0\"".getBytes());
        }
        app().onCreate();

        assertNull(app().getGameController());
    }

    /**
     * Gives the instant the day reaches hourOfDay in the default zone, in seconds as report
     * timestamps use. Cloning leaves the caller's calendar unchanged.
     */
    private static double at(Calendar day, int hourOfDay) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000.0;
    }

    @Test
    public void startKeepsThisMorningsReportsAndDeletesYesterdays() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now mid-afternoon.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // Offsetting the zone by 15 minus the UTC hour makes the local hour 15. For example,
            // at 10 UTC the offset is +5 hours. Today's 9:00 has then already passed, and
            // yesterday's 9:00 clearly falls on the previous local day.
            TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600 * 1000, "afternoon"));
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            for (double timestamp : new double[]{at(yesterday, 9), at(today, 9)}) {
                AccelerometerReport accelerometerReport = walking(1, 0);
                accelerometerReport.setTimestamp(timestamp);
                accelerometerReport.insert(db());
                // A fit report at the same instant is added, so the purge of both tables is
                // checked.
                new FitUpdateReport((long) timestamp, (long) timestamp * 1000, 60, 100).insert(db());
            }

            app().onCreate();

            assertEquals(1, AccelerometerReport.getAll(db()).size());
            assertEquals(at(today, 9), AccelerometerReport.getAll(db()).get(0).getTimestamp(), 0.001);
            // Querying up to tomorrow covers every remaining fit report, so a size of one means
            // yesterday's was removed.
            assertEquals(1, FitUpdateReport.getUpToTime(DateTime.now().plusDays(1), db()).size());
        } finally {
            // The default zone is restored even on failure, so later tests see the real clock's
            // zone.
            TimeZone.setDefault(zone);
        }
    }
}
