package com.dalralix.thewalk;

import com.dalralix.thewalk.helpers.AudioHelper;
import com.dalralix.thewalk.helpers.AudioHelperListener;
import com.dalralix.thewalk.service.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 10: a playlist plays from the expansion file through AudioService, and AudioHelper hears
 * each step.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAudioServiceTest extends CoreTestBase {

    @Test
    public void playlistPlaysFromTheExpansionFileAndReportsEachStep() throws Exception {
        placeExpansionFile();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ServiceController<AudioService> service = prepareService(AudioService.class);
        final AudioHelper helper = app().getAudioHelper();
        final List<String> heard = new ArrayList<>();
        helper.addListener(new AudioHelperListener() {
            public void onAudioTimeUpdate(int currentTimeMs, int durationMs, String contentCode) {
                String step = "time " + contentCode + " of " + durationMs;
                if (!step.equals(heard.get(heard.size() - 1))) heard.add(step);
            }
            public void onAudioStarted() { heard.add("started " + helper.getLastKnownAudioContentCode()); }
            public void onAudioPaused() { heard.add("paused"); }
            public void onAudioResumed() { heard.add("resumed"); }
            public void onAudioFinished(boolean wasLastAudio) { heard.add("finished, last " + wasLastAudio); }
        });

        helper.play(new ArrayList<>(Arrays.asList("TW-E01-01", "TW-E01-S01")), false);
        deliverStart(service);
        helper.doPauseResume();
        idle();
        assertTrue(helper.isPaused());
        helper.doPauseResume();
        idleFor(Duration.ofSeconds(4));

        assertEquals(Arrays.asList(
                "started TW-E01-01", "time TW-E01-01 of 1500", "paused", "resumed", "time TW-E01-01 of 1500",
                "finished, last false",
                "started TW-E01-S01", "time TW-E01-S01 of 1500", "finished, last true"), heard);
        // The last item's end stops the service.
        assertNull(app().getAudioService());
    }
}
