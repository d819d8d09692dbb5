package com.dalralix.thewalk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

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

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and MainActivity do around the app in the Core tests: services the app starts
 * and binds, the walk service manager MainActivity hands over, the clock, settings.
 */
abstract class CoreTestBase {

    static WalkApplication app() {
        return (WalkApplication) RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        return app().getDatabaseHelper().getWritableDatabase();
    }

    static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    static Mission mission(String code) throws LoadMissionException {
        return app().getMission(code);
    }

    static MissionCompletionRecord record(String missionCode) {
        return MissionCompletionRecord.getForMission(app().getPlayer(), missionCode, db());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Creates the service as the system would, so the app's bindService reaches it. */
    static <T extends Service> ServiceController<T> prepareService(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass),
                controller.get().onBind(new Intent(app(), serviceClass)));
        return controller;
    }

    /** Delivers the next intent the app passed to startService. */
    static void deliverStart(ServiceController<?> controller) {
        controller.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    /** MainActivity's part: it gives the application its walk service manager. */
    static void giveWalkServiceManager() {
        app().setWalkServiceManager(new WalkServiceManager(app(), app()));
        idle();
    }

    /** Starts a story mission along its default route, as the story map's Start does. */
    static GameController startStoryMission(String code, ServiceController<?> walkService) throws LoadMissionException {
        giveWalkServiceManager();
        Mission mission = mission(code);
        GameController game = app().startMission(mission, new Route(mission));
        deliverStart(walkService);
        return game;
    }

    /** A report of the given minutes of walking, stamped secondsFromNow after now. */
    static AccelerometerReport walking(double minutes, double secondsFromNow) {
        AccelerometerReport report = new AccelerometerReport();
        report.classification = Classification.WALKING;
        report.timePeriodAfter = minutes * 60;
        report.setTimestamp(WalkDate.doubleTime() + secondsFromNow);
        return report;
    }
}
