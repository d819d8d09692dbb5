/*
 * Starts the first mission, stops the activity as if the screen went off, and delivers five
 * minutes of walking while it is stopped. On restart, the activity overlay shows the episode's and
 * today's figures while the real position still differs from the ghost position. Pressing back
 * closes the overlay, clears the pending manual update and brings the real position level with the
 * ghost.
 */
package com.dalralix.thewalk.ui;

import android.app.Fragment;
import android.view.View;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.PlayerActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: the activity overlay and the catch-up when it closes. */
@RunWith(RobolectricTestRunner.class)
public class UiOverlayTest extends UiTestBase {

    @Test
    public void theOverlayShowsTheWalkingDoneInTheBackgroundAndClosingItCatchesUp() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        placeExpansionFile();
        app().setTutorialComplete();
        // The ActivityController is kept so the test can pause, stop, restart and resume the
        // activity.
        ActivityController<MainActivity> phone = launchController();
        MainActivity activity = phone.get();
        startFirstMission(activity, walkService);
        // The screen goes off on the map, the player walks, and the screen comes on again
        phone.pause().stop();
        app().onNewReport(walkingWithSteps(5));
        idle();
        GameController game = app().getGameController();
        // The walking done while stopped is left waiting as a manual update.
        assertTrue(game.isManualUpdateAvailable());
        phone.restart().resume();
        idle();

        Fragment overlay = activity.getFragmentManager().findFragmentById(R.id.overlay_frame);
        assertTrue(overlay instanceof PlayerActivityFragment);
        View figures = overlay.getView();
        assertEquals("Episode 1", text(figures, R.id.pa_this_episode_section_title));
        assertEquals("5", text(figures, R.id.episode_min_count));
        assertEquals("5", text(figures, R.id.today_min_count));
        // Five minutes at two steps a second gives 5 × 60 × 2 = 600 steps.
        assertEquals("600", text(figures, R.id.today_step_count));
        assertFalse(game.getMissionState().getRealPosition().equals(game.getMissionState().getGhostPosition()));

        activity.onBackPressed();
        idle();

        assertNull(activity.getFragmentManager().findFragmentById(R.id.overlay_frame));
        assertFalse(game.isManualUpdateAvailable());
        assertEquals(game.getMissionState().getGhostPosition(), game.getMissionState().getRealPosition());
    }

    /** Walking at one step period a second: two steps a second. */
    private static AccelerometerReport walkingWithSteps(double minutes) {
        AccelerometerReport report = walking(minutes, 0);
        report.stepLength = 1;
        return report;
    }
}
