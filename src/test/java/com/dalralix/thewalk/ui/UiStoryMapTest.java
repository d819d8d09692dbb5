package com.dalralix.thewalk.ui;

import android.app.Fragment;
import android.view.View;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.service.AudioService;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.AudioPlayerFragment;
import com.dalralix.thewalk.ui.views.WorldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the story map, with job 10's player bar. */
@RunWith(RobolectricTestRunner.class)
public class UiStoryMapTest extends UiTestBase {

    @Test
    public void startBeginsTheMissionAndItsWalkTracking() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        View map = openFirstMission(activity);
        assertEquals("Walk 20 minutes to complete this mission.", text(map, R.id.mission_instruction));

        click(map.findViewById(R.id.mission_action_button));

        deliverStart(walkService);
        GameController game = app().getGameController();
        assertEquals("TW-E01", game.getMission().getMissionCode());
        assertEquals(GameController.MissionStatus.IN_PROGRESS, game.getMissionStatus());
        assertEquals(View.GONE, map.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void aTapOnAnUnlockedAudioBubblePlaysItInThePlayerBar() throws Exception {
        placeExpansionFile();
        app().setTutorialComplete();
        ServiceController<FitService> walkService = prepareService(FitService.class);
        ServiceController<AudioService> audioService = prepareService(AudioService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = launch();
        View map = openFirstMission(activity);
        click(map.findViewById(R.id.mission_action_button));
        deliverStart(walkService);
        // Ten minutes of walking take the player past the first bubble, which is audio
        app().onNewReport(walking(10, 0));
        idle();

        Collectible bubble = app().getMission("TW-E01").getMapData().getCollectibles()[0];
        assertEquals(Collectible.Flavour.AUDIO, bubble.getFlavour());
        find(map, WorldView.class).onCollectibleTapped(bubble);
        deliverStart(audioService);

        Fragment bar = activity.getFragmentManager().findFragmentById(R.id.audio_player_frame);
        assertTrue(bar instanceof AudioPlayerFragment);
        assertEquals("The gatekeeper's warning", text(bar.getView(), R.id.display_audio_title));
    }

    private static View openFirstMission(MainActivity activity) {
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        return screen(activity).getView();
    }
}
