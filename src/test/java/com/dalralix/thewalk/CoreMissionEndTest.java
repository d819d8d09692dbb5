/*
 * Checks, under Robolectric, what finishing story mission TW-E01 records for the player. Each test
 * starts the mission through CoreTestBase and feeds walking reports to the application. It then
 * reads the mission's completion record and the achievement unlock events from the database. The
 * first test finishes in one long walk and expects the bronze and silver awards. The second splits
 * the walk across two days, so it gets neither, and then unlocks every scannable detail to earn
 * gold alone.
 */
package com.dalralix.thewalk;

import android.database.Cursor;

import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.data.models.AchievementUnlockEvent;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.service.googlefit.FitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the end of a story mission, what it unlocks and awards.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreMissionEndTest extends CoreTestBase {

    /**
     * Report timestamps are in seconds, so 2 * 24 * HOUR stamps a report two days after now.
     */
    private static final double HOUR = 3600;

    private static List<String> awardCodes() {
        List<String> codes = new ArrayList<>();
        // Ordering by _id lists the codes in the order the unlock events were inserted, which the
        // list equality checks rely on.
        Cursor c = db().query(AchievementUnlockEvent.TABLE_NAME, new String[]{"contentCode"},
                null, null, null, null, "_id");
        while (c.moveToNext()) codes.add(c.getString(0));
        c.close();
        return codes;
    }

    @Test
    public void walkingToTheEndCompletesTheEpisodeUnlocksTheNextMissionsAndAwards() throws Exception {
        GameController game = startStoryMission("TW-E01", prepareService(FitService.class));

        // Twenty-five minutes of walking, stamped a minute from now, is expected to reach the
        // route's end at once.
        app().onNewReport(walking(25, 60));
        assertEquals(GameController.MissionStatus.COMPLETE, game.getMissionStatus());
        // The player, record and award assertions below read the database after this update.
        game.manualUpdate();

        Player player = app().getPlayer();
        assertTrue(player.isMissionCompleted("TW-E01", db()));
        assertEquals(Arrays.asList("TW-E01", "TW-C01", "TW-E02"),
                MissionCompletionRecord.getUnlockedMissionCodes(player, db()));
        // Finished within a day and never resting for a day; not every item found.
        assertEquals(Arrays.asList("TW-E01-B", "TW-E01-S"), awardCodes());
        MissionCompletionRecord record = record("TW-E01");
        assertTrue(record.bronzeAward > 0 && record.silverAward > 0);
        assertEquals(0, record.goldAward, 0);
    }

    @Test
    public void restingTwoDaysLosesTheDayAndKeepMovingAwardsButEveryItemFoundGivesGold() throws Exception {
        GameController game = startStoryMission("TW-E01", prepareService(FitService.class));
        Mission mission = game.getMission();

        app().onNewReport(walking(1, 60));
        // A one-minute walk now and the rest two days later leave a two-day gap, so neither the
        // day award nor the keep-moving award is expected.
        app().onNewReport(walking(25, 2 * 24 * HOUR));
        game.manualUpdate();
        assertEquals(0, record("TW-E01").goldAward, 0);

        // The map's scan markers, tapped when near (WorldView).
        for (ScannableDetail detail : mission.getMapData().getScannableDetails()) {
            // Each detail is unlocked against the same record, and achievements are rechecked
            // after every unlock. Only the gold code appears at the end, so this run earned no
            // bronze or silver.
            app().getPlayer().unlockScannableDetail(detail, record("TW-E01"), db());
            game.getAchievementController().updateAchievements();
        }

        assertEquals(Arrays.asList("TW-E01-G"), awardCodes());
        assertEquals(1, game.getAchievementController().getHundredPercentProgress(), 0);
        assertEquals(0, game.getAchievementController().getKeepMovingProgress(), 0);
    }
}
