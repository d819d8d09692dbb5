/*
 * Drives the app's walk services from simulated sensor input and checks what that input produces.
 * In the first test, accelerometer samples run through AccelerometerService, become stored
 * AccelerometerReports and move the ghost; an alarm then wakes the next poll. In the second,
 * step-detector events reach FitService, become FitUpdateReport rows and show as minutes in the
 * activity overlay. In the third, a report fed to the app yields the mission's progress
 * notification and the audio unlock notification. Each test first launches to the menu and starts
 * the first mission with the walk service it prepared.
 */
package com.dalralix.thewalk.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.helpers.RawStringHelper;
import com.dalralix.thewalk.service.accelerometer.AccelerometerService;
import com.dalralix.thewalk.service.accelerometer.Classification;
import com.dalralix.thewalk.service.googlefit.FitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7 and 15: the walk services turn the phone's sensors into reports that move the ghost,
 * and show the mission's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class UiWalkTrackingTest extends UiTestBase {

    /**
     * Registers a shadow sensor of this type with the SensorManager, so a service that asks for
     * that sensor type finds it.
     */
    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** Five seconds of the labelled accelerometer sample at 60 samples a second, to its listeners. */
    private static void carryPhone(Sensor accelerometer, String label) {
        // Each raw line is a label followed by comma-separated samples; only lines whose first
        // value equals the label are played.
        for (String line : RawStringHelper.getString(app(), R.raw.test_accelerometer_data).split("\n")) {
            String[] values = line.split(",");
            if (!values[0].equals(label)) continue;
            for (int i = 1; i < values.length; i++) {
                // The stored samples are multiplied by standard gravity before they are sent, and
                // only the z axis carries them.
                float z = Float.parseFloat(values[i]) * SensorManager.GRAVITY_EARTH;
                // Nanosecond timestamps starting at one second, spaced a sixtieth of a second
                // apart and rounded up: sample 1 gets 1000000000, sample 2 gets 1000000000 +
                // (1000000000 + 59) / 60 = 1016666667.
                long timestamp = 1_000_000_000L + ((i - 1) * 1_000_000_000L + 59) / 60;
                // Delivered straight to the listeners registered on this sensor, one event per
                // sample.
                shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(accelerometer)
                                .setValues(new float[]{0, 0, z}).setTimestamp(timestamp).build(), accelerometer);
            }
        }
        // Runs the work the listeners posted to the main looper before the caller makes its
        // checks.
        idle();
    }

    @Test
    public void withGoogleFitOffTheAccelerometerWalkingIsStoredMovesTheGhostAndSetsTheNextPoll() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        // Runs AsyncTask work inline on the calling thread, so a report is in the database before
        // the assertions read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AccelerometerService> walkService = prepareService(AccelerometerService.class);
        MainActivity activity = launchToMenu();
        // The tap flips the Google Fit preference, which this test needs off.
        changeSetting(activity, "key_google_fit");
        startFirstMission(activity, walkService);
        GameController game = app().getGameController();

        carryPhone(accelerometer, "walking");
        // One carry of walking samples yields exactly one report.
        List<AccelerometerReport> reports = AccelerometerReport.getAll(db());
        assertEquals(1, reports.size());
        assertEquals(Classification.WALKING, reports.get(0).classification);
        AnchoredCoordinate ghost = game.getMissionState().getGhostPosition();
        // A position past zero along the path shows that the walking report moved the ghost.
        assertTrue(ghost.getRelativePathPosition() > 0);

        // The alarm wakes the next poll; standing still then gives a report but no progress.
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // The next poll is woken by an alarm; it must exist before it is fired.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        idle();
        carryPhone(accelerometer, "still");
        reports = AccelerometerReport.getAll(db());
        assertEquals(2, reports.size());
        assertEquals(Classification.NO_ACTIVITY, reports.get(1).classification);
        // Still samples leave the ghost equal to where walking left it.
        assertEquals(ghost, game.getMissionState().getGhostPosition());
    }

    @Test
    public void googleFitStepsBecomeReportsWhoseMinutesTheActivityOverlayShows() throws Exception {
        Sensor stepDetector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        startFirstMission(activity, walkService);

        // Two minutes and a sampling period of five steps every 3 seconds; FitService drops the first point.
        for (int period = 0; period <= 40; period++) {
            for (int step = 0; step < 5; step++) {
                shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(new float[]{1}).build(), stepDetector);
            }
            // Advancing the clock three seconds per period is what spaces the step batches into
            // separate points.
            idleFor(Duration.ofSeconds(3));
        }

        assertEquals(40, DatabaseUtils.queryNumEntries(db(), new FitUpdateReport().getTableName()));
        shadowOf(activity).clickMenuItem(R.id.action_show_activity_overlay);
        idle();
        // The 40 kept points of 3 seconds each add up to 120 seconds, shown as 2 minutes.
        assertEquals("2", text(activity.getFragmentManager().findFragmentById(R.id.overlay_frame).getView(), R.id.episode_min_count));
    }

    @Test
    public void aTrackedEpisodeHasTheProgressNotificationAndWalkingPastAudioTheUnlockOne() throws Exception {
        ServiceController<FitService> walkService = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        // Flips the audio unlock notification preference before the mission starts, which is the
        // state in which the unlock notification below is expected.
        changeSetting(activity, "key_audio_unlock_notifications");
        startFirstMission(activity, walkService);

        // Five minutes take the ghost past the episode's first audio collectible.
        app().onNewReport(walking(5, 60));

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the mission's progress.
        Notification progress = shadowOf(notifications).getNotification(1);
        assertEquals("The Walk Begins", progress.extras.getString(Notification.EXTRA_TITLE));
        // 20 minutes for the mission less the 5 walked leave 15.
        assertEquals("15 minutes remaining - keep walking!", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the progress notification opens MainActivity.
        assertEquals("com.dalralix.thewalk.ui.MainActivity",
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());

        // Notification id 2 announces the unlocked audio.
        Notification unlock = shadowOf(notifications).getNotification(2);
        assertEquals("1 new audio item unlocked", unlock.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The gatekeeper's warning", unlock.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
