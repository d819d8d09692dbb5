/*
 * Drives the collectible viewer, opened by tapping an unlocked inventory bubble on the first
 * mission's map, and the instructions and progress screens after a scan marker is tapped. It also
 * covers the settings screen's manual page and its replay of the tutorial. Native graphics mode
 * lets the viewer decode real bitmaps, which the first test checks. Map taps are given in map
 * units from the bottom, so points quoted from the top are written as 768 minus their depth.
 */
package com.dalralix.thewalk.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.CollectibleViewerFragment;
import com.dalralix.thewalk.ui.fragments.MapInstructionFragment;
import com.dalralix.thewalk.ui.fragments.ProgressFragment;
import com.dalralix.thewalk.ui.fragments.SettingsFragment;
import com.dalralix.thewalk.ui.fragments.TutorialFragment;
import com.dalralix.thewalk.ui.fragments.WebViewFragment;
import com.dalralix.thewalk.ui.views.SnappingHorizontalScrollView;
import com.dalralix.thewalk.ui.views.WorldView;
import com.polites.android.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: the collectible viewer, progress, instructions and settings screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiScreensTest extends UiTestBase {

    /** On a 360x800 phone the map shows the inventory bubble without a scroll. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void aTapOnAnUnlockedInventoryBubbleShowsItInTheViewerThatFlipsToItsReverse() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        View map = startFirstMission(activity, walkService);
        // Seventeen minutes take the player past the second bubble, 200 down from the map's top
        app().onNewReport(walking(17, 0));
        idle();

        // 768 - 200 = 568 from the bottom, the bubble's height on a map 768 tall.
        tapMap(find(map, WorldView.class), 120, 768 - 200);
        assertTrue(screen(activity) instanceof CollectibleViewerFragment);
        View viewer = screen(activity).getView();
        ViewGroup images = (ViewGroup) viewer.findViewById(R.id.container);
        // The container holds the front image first and the reverse second.
        GestureImageView front = (GestureImageView) images.getChildAt(0);
        GestureImageView back = (GestureImageView) images.getChildAt(1);
        assertNotNull(((BitmapDrawable) front.getDrawable()).getBitmap());
        // The reverse stays hidden until Flip is pressed, which then swaps which of the two is
        // visible.
        assertEquals(View.GONE, back.getVisibility());

        click(viewer.findViewById(R.id.action_flip));
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        // A collectible without a reverse side has no Flip
        activity.showCollectibleViewer(inventoryCollectible("TW-E02"));
        idle();
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.action_flip).getVisibility());
    }

    @Test
    public void aTapOnAScanMarkerNearThePlayerCountsInInstructionsAndProgress() throws Exception {
        WalkApplication app = app();
        SQLiteDatabase db = app.getDatabaseHelper().getWritableDatabase();
        // TW-E01 is marked completed before launch, which the progress screen counts as 1 out of
        // 51 episodes.
        app.getPlayer().setMissionCompleted(app.getMission("TW-E01"), 3600, false, db);
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        View map = startFirstMission(activity, walkService);

        // The Old oak's marker, 600 down from the top of the map, is near the start
        tapMap(find(map, WorldView.class), 110, 768 - 600);
        shadowOf(activity).clickMenuItem(R.id.action_instructions);
        idle();
        assertTrue(screen(activity) instanceof MapInstructionFragment);
        View instructions = screen(activity).getView();
        assertEquals("The Walk Begins", text(instructions, R.id.mission_title));
        // The tapped marker is one of the mission's two features, and no collectible has been
        // found yet.
        assertEquals("1 out of 2", text(instructions, R.id.features_scanned_readout));
        assertEquals("0 out of 1", text(instructions, R.id.collectibles_found_readout));

        shadowOf(activity).clickMenuItem(R.id.action_progress);
        idle();
        assertTrue(screen(activity) instanceof ProgressFragment);
        assertEquals("1 out of 51", text(screen(activity).getView(), R.id.episodes_readout));
        // The same single scan shows in the overall totals as 1 of 904 features, and no challenge
        // is done.
        assertEquals("1 out of 904", text(screen(activity).getView(), R.id.features_readout));
        assertEquals("0 out of 14", text(screen(activity).getView(), R.id.challenges_readout));
    }

    @Test
    public void settingsOpensTheHelpPagesAndReplaysTheTutorial() throws Exception {
        MainActivity activity = launchToMenu();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();

        // The manual preference opens a web page titled Manual, and back returns to settings for
        // the next preference.
        clickPreference(activity, "key_manual");
        assertTrue(screen(activity) instanceof WebViewFragment);
        assertEquals("Manual", activity.getActionBar().getTitle());
        activity.onBackPressed();
        idle();

        clickPreference(activity, "key_tutorial");
        assertTrue(screen(activity) instanceof TutorialFragment);
        SnappingHorizontalScrollView pages = find(screen(activity).getView(), SnappingHorizontalScrollView.class);
        // Three swipes reach the closing page; opened from settings, the tutorial returns there
        // instead of to the menu as on a first launch.
        for (int page = 0; page < 3; page++) {
            UiLaunchTest.swipeLeft(pages);
        }
        assertTrue(screen(activity) instanceof SettingsFragment);
    }

    private static Collectible inventoryCollectible(String missionCode) throws Exception {
        // Returns the first collectible of the INVENTORY flavour in the mission's map data; the
        // AssertionError fails the test if there is none.
        for (Collectible collectible : app().getMission(missionCode).getMapData().getCollectibles()) {
            if (collectible.getFlavour() == Collectible.Flavour.INVENTORY) {
                return collectible;
            }
        }
        throw new AssertionError("no inventory collectible in " + missionCode);
    }
}
