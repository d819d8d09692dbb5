package com.dalralix.thewalk;

import android.database.Cursor;

import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.data.models.AchievementUnlockEvent;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.math.ChallengeRoute;
import com.dalralix.thewalk.math.Point;
import com.dalralix.thewalk.service.googlefit.FitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 8 and 9: the end of a story mission and of a challenge, what they unlock and award.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreMissionEndTest extends CoreTestBase {

    private static final double HOUR = 3600;

    private static List<String> awardCodes() {
        List<String> codes = new ArrayList<>();
        Cursor c = db().query(AchievementUnlockEvent.TABLE_NAME, new String[]{"contentCode"},
                null, null, null, null, "_id");
        while (c.moveToNext()) codes.add(c.getString(0));
        c.close();
        return codes;
    }

    @Test
    public void walkingToTheEndCompletesTheEpisodeUnlocksTheNextMissionsAndAwards() throws Exception {
        GameController game = startStoryMission("TW-E01", prepareService(FitService.class));

        app().onNewReport(walking(25, 60));
        assertEquals(GameController.MissionStatus.COMPLETE, game.getMissionStatus());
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
        app().onNewReport(walking(25, 2 * 24 * HOUR));
        game.manualUpdate();
        assertEquals(0, record("TW-E01").goldAward, 0);

        // The map's scan markers, tapped when near (WorldView).
        for (ScannableDetail detail : mission.getMapData().getScannableDetails()) {
            app().getPlayer().unlockScannableDetail(detail, record("TW-E01"), db());
            game.getAchievementController().updateAchievements();
        }

        assertEquals(Arrays.asList("TW-E01-G"), awardCodes());
        assertEquals(1, game.getAchievementController().getHundredPercentProgress(), 0);
        assertEquals(0, game.getAchievementController().getKeepMovingProgress(), 0);
    }

    /** Plans a challenge route through the first and third pickups and starts it. */
    private static GameController startChallenge() throws Exception {
        giveWalkServiceManager();
        app().getPlayer().unlockMission("TW-C01", db());
        Mission mission = mission("TW-C01");
        // Map points are flipped: the camp is at (160, 68), the pickups at (100, 208),
        // (220, 288) and (160, 408).
        Point[] drawn = {new Point(160, 68), new Point(140, 115), new Point(120, 161), new Point(100, 208),
                new Point(120, 275), new Point(140, 341), new Point(160, 408)};
        ChallengeRoute route = new ChallengeRoute(mission, new DynamicMapPath(drawn));
        GameController game = app().startMissionPlanning(mission, route);
        for (int i = 1; i < drawn.length; i++) {
            game.checkPickupLocationCollision(drawn[i - 1], drawn[i]);
        }
        game.startChallengeMission(route);
        return game;
    }

    @Test
    public void challengeTierComesFromThePickupsOnThePath() throws Exception {
        GameController game = startChallenge();

        app().onNewReport(walking(600, HOUR));
        assertEquals(GameController.MissionStatus.COMPLETE, game.getMissionStatus());
        game.manualUpdate();

        assertTrue(app().getPlayer().isMissionCompleted("TW-C01", db()));
        // Two of the three pickups: at least half.
        assertEquals(Arrays.asList("TW-C01-B", "TW-C01-S"), awardCodes());
        assertEquals(0, record("TW-C01").goldAward, 0);
    }

    @Test
    public void challengeCountsDownAndTimesOutAfterADay() throws Exception {
        GameController game = startChallenge();
        final int[] ticks = {0};
        game.setListener(new GameControllerListener() {
            public void onUpdate() { }
            public void onManualUpdate() { }
            public void onCountdownTimerTick() { ticks[0]++; }
        });
        prepareService(FitService.class);
        app().onEndMissionPlanning();
        idle();
        idleFor(Duration.ofMinutes(2));
        assertEquals(2, ticks[0]);

        app().onNewReport(walking(1, 25 * HOUR));
        assertEquals(GameController.MissionStatus.TIMED_OUT, game.getMissionStatus());
        game.manualUpdate();
        assertFalse(app().getPlayer().isMissionCompleted("TW-C01", db()));
        assertTrue(awardCodes().isEmpty());

        // The challenge screen acknowledges the end again: it is recorded only once.
        double fitness = app().getPlayer().adaptiveFitnessRating;
        game.manualUpdate();
        assertEquals(fitness, app().getPlayer().adaptiveFitnessRating, 0);
    }
}
