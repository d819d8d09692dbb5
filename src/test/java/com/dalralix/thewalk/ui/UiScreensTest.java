package com.dalralix.thewalk.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.service.accelerometer.AccelerometerService;
import com.dalralix.thewalk.ui.fragments.CollectibleViewerFragment;
import com.dalralix.thewalk.ui.fragments.MapInstructionFragment;
import com.dalralix.thewalk.ui.fragments.ProgressFragment;
import com.dalralix.thewalk.ui.fragments.SettingsFragment;
import com.dalralix.thewalk.ui.fragments.TutorialFragment;
import com.dalralix.thewalk.ui.fragments.WebViewFragment;
import com.dalralix.thewalk.ui.views.SnappingHorizontalScrollView;
import com.polites.android.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: the collectible viewer, progress, instructions and settings screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiScreensTest extends UiTestBase {

    @Test
    public void theViewerShowsACollectibleAndFlipsToItsReverse() throws Exception {
        placeExpansionFile();
        app().setTutorialComplete();
        MainActivity activity = launch();

        activity.showCollectibleViewer(inventoryCollectible("TW-E01"));
        idle();
        View viewer = screen(activity).getView();
        assertTrue(screen(activity) instanceof CollectibleViewerFragment);
        ViewGroup images = (ViewGroup) viewer.findViewById(R.id.container);
        GestureImageView front = (GestureImageView) images.getChildAt(0);
        GestureImageView back = (GestureImageView) images.getChildAt(1);
        assertNotNull(((BitmapDrawable) front.getDrawable()).getBitmap());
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
    public void progressAndInstructionsShowTheCountsFromTheDatabase() throws Exception {
        WalkApplication app = app();
        SQLiteDatabase db = app.getDatabaseHelper().getWritableDatabase();
        Player player = app.getPlayer();
        Mission first = app.getMission("TW-E01");
        player.setMissionCompleted(first, 3600, false, db);
        player.unlockScannableDetail(first.getMapData().getScannableDetails()[0],
                MissionCompletionRecord.getForMission(player, first, db), db);
        player.unlockMission("TW-C01", db);
        MainActivity activity = launchToMenu();

        shadowOf(activity).clickMenuItem(R.id.action_progress);
        idle();
        assertTrue(screen(activity) instanceof ProgressFragment);
        assertEquals("1 out of 51", text(screen(activity).getView(), R.id.episodes_readout));
        assertEquals("1 out of 904", text(screen(activity).getView(), R.id.features_readout));
        assertEquals("0 out of 14", text(screen(activity).getView(), R.id.challenges_readout));

        // The instructions are for the latest mission played
        activity.onBackPressed();
        idle();
        click(screen(activity).getView().findViewById(R.id.arrow_left));
        ViewGroup cards = (ViewGroup) screen(activity).getView().findViewById(R.id.item_list);
        click(cards.getChildAt(0).findViewById(R.id.mission_action_button));
        shadowOf(activity).clickMenuItem(R.id.action_instructions);
        idle();
        assertTrue(screen(activity) instanceof MapInstructionFragment);
        View instructions = screen(activity).getView();
        assertEquals("The Walk Begins", text(instructions, R.id.mission_title));
        assertEquals("1 out of 2", text(instructions, R.id.features_scanned_readout));
        assertEquals("0 out of 1", text(instructions, R.id.collectibles_found_readout));
    }

    @Test
    public void turningGoogleFitOffTracksTheNextMissionWithTheAccelerometer() throws Exception {
        ServiceController<AccelerometerService> accelerometer = prepareService(AccelerometerService.class);
        MainActivity activity = launchToMenu();
        assertTrue(WalkApplication.googleFitTrackingEnabled);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        clickPreference(activity, "key_google_fit");
        assertFalse(WalkApplication.googleFitTrackingEnabled);

        activity.onBackPressed();
        idle();
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        deliverStart(accelerometer);
    }

    @Test
    public void settingsOpensTheHelpPagesAndReplaysTheTutorial() throws Exception {
        MainActivity activity = launchToMenu();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();

        clickPreference(activity, "key_manual");
        assertTrue(screen(activity) instanceof WebViewFragment);
        assertEquals("Manual", activity.getActionBar().getTitle());
        activity.onBackPressed();
        idle();

        clickPreference(activity, "key_tutorial");
        assertTrue(screen(activity) instanceof TutorialFragment);
        SnappingHorizontalScrollView pages = find(screen(activity).getView(), SnappingHorizontalScrollView.class);
        for (int page = 0; page < 3; page++) {
            UiLaunchTest.swipeLeft(pages);
        }
        assertTrue(screen(activity) instanceof SettingsFragment);
    }

    /** A tap on the preference's row in the settings list. */
    private static void clickPreference(MainActivity activity, String key) {
        PreferenceFragment settings = (PreferenceFragment) screen(activity);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int position = 0; position < rows.getCount(); position++) {
            if (rows.getItem(position) == settings.findPreference(key)) {
                list.performItemClick(null, position, rows.getItemId(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static Collectible inventoryCollectible(String missionCode) throws Exception {
        for (Collectible collectible : app().getMission(missionCode).getMapData().getCollectibles()) {
            if (collectible.getFlavour() == Collectible.Flavour.INVENTORY) {
                return collectible;
            }
        }
        throw new AssertionError("no inventory collectible in " + missionCode);
    }
}
