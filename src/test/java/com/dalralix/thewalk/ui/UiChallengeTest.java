/*
 * Drives the challenge mission TW-C01 through MainActivity under Robolectric. Three tests open its
 * map from the menu, draw a route with synthetic touch gestures on SideMissionView and press
 * Start; walking reports fed to the app then lead to the complete or failed end screen. Every test
 * first prepares the FitService controller, so the walk service's start can be delivered after
 * Start. The drawRoute helper takes map points in wixels from the map's bottom left and turns them
 * into view pixels. A fourth test starts two challenges in code and counts countdown ticks across
 * a stopped walk service.
 */
package com.dalralix.thewalk.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.GameControllerListener;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.DynamicMapPath;
import com.dalralix.thewalk.data.json.MapData;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.math.ChallengeRoute;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.ChallengeCompleteFragment;
import com.dalralix.thewalk.ui.fragments.ChallengeFailedFragment;
import com.dalralix.thewalk.ui.fragments.ChallengeMapFragment;
import com.dalralix.thewalk.ui.views.SideMissionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: a challenge, from the menu through the drawn route to its countdown. */
@RunWith(RobolectricTestRunner.class)
public class UiChallengeTest extends UiTestBase {

    @Test
    public void aRouteDrawnFromTheStartIsMeasuredResetAndOnceLongEnoughStarted() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        app().getPlayer().unlockMission("TW-C01", app().getDatabaseHelper().getWritableDatabase());
        MainActivity activity = launchToMenu();

        // The newest unlocked mission's card is the one in view
        LinearLayout cards = (LinearLayout) screen(activity).getView().findViewById(R.id.item_list);
        // There are two cards: TW-E01, which a new player starts with, and TW-C01, unlocked just
        // above.
        assertEquals(2, cards.getChildCount());
        click(cards.getChildAt(1).findViewById(R.id.mission_action_button));
        assertTrue(screen(activity) instanceof ChallengeMapFragment);
        View screen = screen(activity).getView();
        click(screen.findViewById(R.id.view_action_button));

        SideMissionView map = find(screen, SideMissionView.class);
        MapData mapData = app().getMission("TW-C01").getMapData();
        float startX = mapData.getStartPositionX();
        // The start Y is subtracted from the map height to turn it into the bottom-left
        // coordinates that drawRoute takes.
        float startY = mapData.getHeight() - mapData.getStartPositionY();
        // A 100-wixel stroke straight up from the start is long enough to show a length and Reset,
        // but not Start.
        drawRoute(map, startX, startY, startX, startY + 100);
        View reset = screen.findViewById(R.id.reset_action_button);
        View start = screen.findViewById(R.id.start_action_button);
        assertEquals("This path will take 15 minutes to walk", text(screen, R.id.mission_length_readout));
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.GONE, start.getVisibility());

        click(reset);
        assertEquals("This path will take 0 minutes to walk", text(screen, R.id.mission_length_readout));
        assertEquals(View.GONE, reset.getVisibility());

        // A 300-wixel stroke is long enough for Start to appear, where the 100-wixel one was not.
        drawRoute(map, startX, startY, startX, startY + 300);
        assertEquals(View.VISIBLE, start.getVisibility());
        click(start);

        deliverStart(walkService);
        assertEquals(GameController.MissionStatus.IN_PROGRESS, app().getGameController().getMissionStatus());
        // Either reading is accepted because the countdown may already have passed its first
        // minute of 24 hours when the readout is read.
        assertTrue(text(screen, R.id.mission_length_readout).matches("Complete the mission within (24h 0m|23h 59m)"));
    }

    @Test
    public void aChallengeWalkedInTimeEndsOnTheCompleteScreenWithItsAwardTimeAndItems() throws Exception {
        MainActivity activity = startChallengeThroughTheFirstAndThirdPickups();
        View screen = screen(activity).getView();
        SideMissionView map = find(screen, SideMissionView.class);

        // Part of the way: the map moves the walker on, frame by frame as its render thread asks,
        // past the first pickup, which a tap then opens
        app().onNewReport(walking(25, 60));
        idle();
        // The loop stops only once the animation is over, so the tap that follows meets the walker
        // at its final spot rather than part way.
        while (map.isAnimatingRealPosition()) {
            map.getRealPosition(1 / 60f);
        }
        // The tap lands on the first pickup at (100, 208), where the route's first stroke ends.
        tapMap(map, 100, 208);
        assertEquals("A sack of flour.", text(screen, R.id.special_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.special_text_overlay_holder).getVisibility());

        app().onNewReport(walking(35, 120));
        idle();
        // The walk ends the mission under the activity overlay; closing it shows the end screen
        activity.onBackPressed();
        idle();

        assertTrue(screen(activity) instanceof ChallengeCompleteFragment);
        View end = screen(activity).getView();
        assertEquals("Challenge complete", text(end, R.id.heading));
        assertEquals("60", text(end, R.id.time));
        // The two items are the pickups at (100, 208) and (160, 408) that the route passes.
        assertEquals("2 items found", text(end, R.id.item_count));
        assertEquals(View.VISIBLE, end.findViewById(R.id.silver_award).getVisibility());
        assertEquals("Silver: well supplied", text(end, R.id.heading_silver));
    }

    @Test
    public void aChallengeNotWalkedWithinADayEndsOnTheFailedScreen() throws Exception {
        MainActivity activity = startChallengeThroughTheFirstAndThirdPickups();

        // Twenty-five hours, given in seconds, outlast the 24-hour countdown shown when a
        // challenge starts.
        app().onNewReport(walking(1, 25 * 3600));
        idle();
        activity.onBackPressed();
        idle();

        assertTrue(screen(activity) instanceof ChallengeFailedFragment);
        View end = screen(activity).getView();
        assertEquals("Challenge failed", text(end, R.id.heading));
        assertEquals("Try again another day.", text(end, R.id.subheading));
        assertEquals(View.GONE, end.findViewById(R.id.item_count).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.bronze_award).getVisibility());
        // Closing the overlay and the challenge screen both acknowledge the end; it is recorded
        // once: the day and an hour take the fitness rating a tenth of the way from 1 to 25/24.
        assertEquals(1 + (25 / 24.0 - 1) / 10, app().getPlayer().adaptiveFitnessRating, 1e-4);
    }

    @Test
    public void aChallengeStartedAfterTheLastWalkStoppedCountsDownToo() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        // A WalkServiceManager is set so stopWalkService can end each walk before the next one
        // starts.
        app().setWalkServiceManager(new WalkServiceManager(app(), app()));
        Mission challenge = app().getMission("TW-C01");
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals, yet it must count.
        final int[] ticks = {0};
        GameControllerListener countdown = new GameControllerListener() {
            @Override public void onUpdate() { }
            @Override public void onManualUpdate() { }
            @Override public void onCountdownTimerTick() { ticks[0]++; }
        };
        // The second pass starts a challenge after the first walk's service was stopped; ticks
        // reaching 2 shows that its countdown runs as well.
        for (int walk = 1; walk <= 2; walk++) {
            // The route is built directly from the camp point (160, 68), skipping the drawing
            // screen.
            GameController game = app().startMissionPlanning(challenge, new ChallengeRoute(challenge, new DynamicMapPath(160, 68)));
            game.setListener(countdown);
            game.startChallengeMission(game.getRoute());
            app().onEndMissionPlanning();
            deliverStart(walkService);
            // One minute of idle time gives exactly one countdown tick per walk, so the count
            // after each walk equals its number.
            idleFor(Duration.ofMinutes(1));
            assertEquals(walk, ticks[0]);
            app().getWalkServiceManager().stopWalkService();
        }
    }

    /** From the menu: the challenge's map, a route drawn from the camp through two pickups, Start. */
    private static MainActivity startChallengeThroughTheFirstAndThirdPickups() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        app().getPlayer().unlockMission("TW-C01", app().getDatabaseHelper().getWritableDatabase());
        MainActivity activity = launchToMenu();
        LinearLayout cards = (LinearLayout) screen(activity).getView().findViewById(R.id.item_list);
        // Card 1 is TW-C01, as in the first test.
        click(cards.getChildAt(1).findViewById(R.id.mission_action_button));
        View screen = screen(activity).getView();
        click(screen.findViewById(R.id.view_action_button));

        // Map points are flipped: the camp is at (160, 68), the pickups at (100, 208) and (160, 408)
        SideMissionView map = find(screen, SideMissionView.class);
        drawRoute(map, 160, 68, 100, 208);
        // The second stroke starts where the first ended, so the route runs on through the first
        // pickup to the second.
        drawRoute(map, 100, 208, 160, 408);
        click(screen.findViewById(R.id.start_action_button));
        deliverStart(walkService);
        return activity;
    }

    /**
     * A finger drawn in a straight line between two map points, given in wixels from the map's
     * bottom left.
     */
    private static void drawRoute(SideMissionView map, float fromX, float fromY, float toX, float toY) {
        // The map is 320 wixels wide, so the view's width over 320 converts wixels to pixels; on a
        // 640-pixel-wide view, each wixel is 2 pixels.
        float pixelsPerWixel = map.getWidth() / 320f;
        long down = SystemClock.uptimeMillis();
        int steps = 20;
        for (int step = 0; step <= steps; step++) {
            float x = (fromX + (toX - fromX) * step / steps) * pixelsPerWixel;
            // Y is scaled, shifted by the map's Y offset and flipped against the view height,
            // because touch Y grows downwards; with 2 pixels a wixel, no offset and an
            // 800-pixel-high view, wixel Y 100 becomes pixel Y 600.
            float y = map.getHeight() - ((fromY + (toY - fromY) * step / steps) * pixelsPerWixel - map.getYOffset());
            // This makes twenty-one events: a down at step 0, nineteen moves and an up at step 20.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time as one gesture and are spaced 20 ms apart.
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, x, y, 0));
        }
        idle();
    }
}
