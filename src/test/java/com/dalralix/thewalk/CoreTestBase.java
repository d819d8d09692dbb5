package com.dalralix.thewalk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.helpers.WalkDate;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.service.accelerometer.Classification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and MainActivity do around the app in the tests: the store's expansion file,
 * services the app starts and binds, the walk service manager MainActivity hands over, the clock.
 */
public abstract class CoreTestBase {

    /**
     * The application Robolectric created for this test; the test setup must make it a
     * WalkApplication.
     */
    public static WalkApplication app() {
        return (WalkApplication) RuntimeEnvironment.getApplication();
    }

    protected static SQLiteDatabase db() {
        return app().getDatabaseHelper().getWritableDatabase();
    }

    static Mission mission(String code) throws LoadMissionException {
        return app().getMission(code);
    }

    static MissionCompletionRecord record(String missionCode) {
        return MissionCompletionRecord.getForMission(app().getPlayer(), missionCode, db());
    }

    protected static void idle() {
        // Runs the main thread's tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration duration) {
        // Moves the main thread's clock forward, running each task as it falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The expansion file's place in the app's OBB folder, on the phone's shared storage. */
    protected static File expansionFile() {
        // getObbDir gives null until an external storage directory exists.
        if (app().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
        // The build writes the file under this same name, and placeExpansionFile copies it by this
        // name.
        return new File(app().getObbDir(), "main.24." + app().getPackageName() + ".obb");
    }

    /** The store leaves the expansion file that the build packed in the app's OBB folder. */
    public static void placeExpansionFile() throws IOException {
        // Read from the buildDir property, or from target when it is not set. An existing file is
        // overwritten.
        File built = new File(System.getProperty("buildDir", "target"), expansionFile().getName());
        Files.copy(built.toPath(), expansionFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Creates the service as the system would, so that the app's bindService reaches it. */
    protected static <T extends Service> ServiceController<T> prepareService(Class<T> serviceClass) {
        // Created first, so that onBind can hand over the service's binder.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        Intent intent = new Intent(app(), serviceClass);
        // A bindService with an intent equal to this one then receives this binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), controller.get().onBind(intent));
        return controller;
    }

    /** Delivers the next intent the app passed to startService for that service; fails without one. */
    protected static void deliverStart(ServiceController<?> controller) {
        String service = controller.get().getClass().getName();
        Intent started;
        do {
            // Skips over starts of other services; the assertion fails once no started intent is
            // left.
            started = shadowOf(app()).getNextStartedService();
            assertNotNull(service + " was not started", started);
        } while (!service.equals(started.getComponent().getClassName()));
        controller.withIntent(started).startCommand(0, 1);
        // Runs the work that onStartCommand posted to the main thread.
        idle();
    }

    /** MainActivity's part: it gives the application its walk service manager. */
    static void giveWalkServiceManager() {
        app().setWalkServiceManager(new WalkServiceManager(app(), app()));
        idle();
    }

    /** Starts a story mission along its default route, as the story map's Start does. */
    static GameController startStoryMission(String code, ServiceController<?> walkService) throws LoadMissionException {
        // The manager has to be in place before the mission starts.
        giveWalkServiceManager();
        Mission mission = mission(code);
        GameController game = app().startMission(mission, new Route(mission));
        // The start intent is queued only after startMission, so it is delivered here.
        deliverStart(walkService);
        return game;
    }

    /** A report of the given minutes of walking, stamped secondsFromNow after now. */
    protected static AccelerometerReport walking(double minutes, double secondsFromNow) {
        AccelerometerReport report = new AccelerometerReport();
        report.classification = Classification.WALKING;
        // Minutes to seconds: 25 minutes gives 1500.
        report.timePeriodAfter = minutes * 60;
        // The offset is in seconds, the same unit as WalkDate.doubleTime.
        report.setTimestamp(WalkDate.doubleTime() + secondsFromNow);
        return report;
    }
}
