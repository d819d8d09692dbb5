package com.dalralix.thewalk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.service.AudioService;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.AudioPlayerFragment;
import com.dalralix.thewalk.ui.views.WorldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the story map, with job 10's player bar, autoplay and card playlist and job 7's consent flow. */
@RunWith(RobolectricTestRunner.class)
public class UiStoryMapTest extends UiTestBase {

    @Test
    public void startBeginsTheMissionAndItsWalkTracking() throws Exception {
        // Made before the launch: deliverStart runs this controller after the map's Start has
        // asked for the walk service.
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        // On the menu this id is the first card's Play, which opens the story map with its start
        // panel.
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        View map = screen(activity).getView();
        assertEquals("Walk 20 minutes to complete this mission.", text(map, R.id.mission_instruction));

        // The map screen reuses the same id for its Start button.
        click(map.findViewById(R.id.mission_action_button));

        // The walk service's start is delivered before the game state is read.
        deliverStart(walkService);
        GameController game = app().getGameController();
        assertEquals("TW-E01", game.getMission().getMissionCode());
        assertEquals(GameController.MissionStatus.IN_PROGRESS, game.getMissionStatus());
        // Starting hides the overlay that held the start panel.
        assertEquals(View.GONE, map.findViewById(R.id.overlay).getVisibility());

        // Continue on the episode in progress opens its map without the start panel
        activity.onBackPressed();
        // Back returns to the menu; idle lets the screen change finish before the card's button is
        // looked up again.
        idle();
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void aTapOnAnUnlockedAudioBubblePlaysItInThePlayerBarWhichPausesAndResumesIt() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        ServiceController<AudioService> audioService = prepareService(AudioService.class);
        // Every source reports 1000 ms and no preparation delay, so each clip ends one second
        // after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = launchToMenu();
        View map = startFirstMission(activity, walkService);
        // Ten minutes of walking take the player past the first bubble, which is audio
        app().onNewReport(walking(10, 0));
        idle();
        // Autoplay is off: walking past the bubble starts no audio
        assertTrue(shadowOf(app()).getAllStartedServices().stream().noneMatch(
                started -> started.getComponent().getClassName().equals(AudioService.class.getName())));

        // The bubble shows 620 down from the top of the 768 high map
        tapMap(find(map, WorldView.class), 200, 768 - 620);
        // The tap asks for the audio service; once its start is delivered, the player bar holds
        // the clip.
        deliverStart(audioService);

        // The bar sits in its own frame, apart from the content_frame screen.
        Fragment bar = activity.getFragmentManager().findFragmentById(R.id.audio_player_frame);
        assertTrue(bar instanceof AudioPlayerFragment);
        assertEquals("The gatekeeper's warning", text(bar.getView(), R.id.display_audio_title));
        // One button both pauses and resumes; each click idles, so the service state is settled
        // before the check.
        click(bar.getView().findViewById(R.id.action_pause_resume));
        assertTrue(app().getAudioService().isPaused());
        click(bar.getView().findViewById(R.id.action_pause_resume));
        assertFalse(app().getAudioService().isPaused());
    }

    /** With Autoplay on, the walk plays the audio; the card's playlist plays it again from the menu. */
    @Test
    public void withAutoplayOnWalkingPastAnAudioBubblePlaysItWithoutATap() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        ServiceController<AudioService> audioService = prepareService(AudioService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = launchToMenu();
        // The test above shows Autoplay off at first; one tap on its row turns it on.
        changeSetting(activity, "key_autoplay_audio");
        startFirstMission(activity, walkService);

        // No tap this time: reaching the bubble alone asks for the audio service.
        app().onNewReport(walking(10, 0));
        deliverStart(audioService);

        Fragment bar = activity.getFragmentManager().findFragmentById(R.id.audio_player_frame);
        assertEquals("The gatekeeper's warning", text(bar.getView(), R.id.display_audio_title));
        // The last item's end stops the service
        idleFor(Duration.ofSeconds(2));
        // Two seconds outlast the one-second clip set above, so the app holds no audio service.
        assertNull(app().getAudioService());

        activity.onBackPressed();
        idle();
        // Robolectric lists the app's binds with its starts; those so far are done with
        shadowOf(app()).clearStartedServices();
        View menu = screen(activity).getView();
        // Play all on the menu card opens the card's playlist in the same screen.
        click(menu.findViewById(R.id.mission_action_play_all));
        ListView playlist = (ListView) menu.findViewById(android.R.id.list);
        // The first row's click asks for the audio service again; its start is delivered below.
        playlist.performItemClick(playlist.getChildAt(0), 0, 0);
        idle();
        deliverStart(audioService);
        assertEquals("TW-E01-01", app().getAudioHelper().getLastKnownAudioContentCode());
    }

    /**
     * On the start command's 360x640 phone the junction shows off the view's middle, so a tap
     * mirrored top to bottom would miss it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTapOnTheJunctionSwitchesTheRouteAtTheForkAndSavesIt() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        View map = startFirstMission(activity, walkService);
        GameController game = app().getGameController();
        // Before any tap, the route takes path 2 after the fork.
        assertEquals(Arrays.asList("1", "2", "4"), Arrays.asList(game.getRoute().getPathIDs()));

        // Path 1 forks where it ends, 520 down from the top of the 768 high map
        tapMap(find(map, WorldView.class), 160, 768 - 520);

        assertEquals(Arrays.asList("1", "3", "4"), Arrays.asList(game.getRoute().getPathIDs()));
        // readState reads back what was saved, so the switch outlives this game object.
        assertEquals(Arrays.asList("1", "3", "4"), Arrays.asList(app().readState().getActivePathIDs()));
    }

    /** Job 7: a failed Google Fit connection reaches the consent flow and its answer the walk service. */
    @Test
    public void aFailedFitConnectionAsksForConsentAndTheAnswerGoesBackToTheWalkService() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        startFirstMission(activity, walkService);
        // The receiver also hears the test's own broadcast below, which is why 5000 comes first in
        // the list.
        final List<Integer> outcomes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getIntExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_STATUS_CODE, 0));
            }
        }, new IntentFilter(FitService.FIT_NOTIFY_INTENT));

        // Play services refuse the connection until the player consents, as FitClient broadcasts
        PendingIntent consent = PendingIntent.getActivity(app(), 0, new Intent("consent"), 0);
        // The activity hears this same local broadcast and launches the consent through
        // startIntentSenderForResult.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(FitService.FIT_NOTIFY_INTENT)
                .putExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_STATUS_CODE, 5000)
                .putExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_INTENT, consent));
        idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(consent.getIntentSender(), request.intentSender);
        // The declined result below is delivered with this same request code.
        assertEquals(2533, request.requestCode);

        // The player declines: the walk service hears it and broadcasts the cancel
        shadowOf(activity).callOnActivityResult(2533, Activity.RESULT_CANCELED, null);
        idle();
        // Both arrive in order: the test's failure first, then the walk service's cancel.
        assertEquals(Arrays.asList(5000, FitService.FIT_CANCELLED_INTENT), outcomes);
    }
}
