/*
 * Runs the accelerometer engine as a foreground service and keeps two notifications in step with
 * game progress: id 1 for mission progress, which is also the foreground notification, and id 2
 * for newly unlocked collectibles. onStartCommand enters the foreground and starts the engine.
 * setEngineAlarm schedules a wakeup broadcast to AlarmReceiver, and each onAlarm call runs one
 * engine pass. Activities reach the instance through WalkServiceBinder, and stop undoes the start:
 * it ends any challenge, stops the engine, cancels the alarm and both notifications, and leaves
 * the foreground. mMissionCompleteNotificationPlayed is shared between building and updating the
 * progress notification, so the completion alert fires once per foreground session.
 */
package com.dalralix.thewalk.service.accelerometer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.helpers.ContentDataHelper;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.service.AlarmReceiver;
import com.dalralix.thewalk.service.ChallengeManager;
import com.dalralix.thewalk.service.WalkService;
import com.dalralix.thewalk.ui.MainActivity;

import java.util.ArrayList;

public class AccelerometerService extends Service implements WalkService {

    private static final String TAG = "AccelerometerService";
    private static final boolean DLOG = false;
    private static final boolean DLOG_NOTIFICATIONS = false;
    private static final boolean DBG_WAKELOCK = false;

    /**
     * One binder instance, returned by every onBind call, so all bound clients reach this same
     * service object.
     */
    private final IBinder mBinder = new WalkServiceBinder();

    private NotificationManager mNotificationManager;
    private AlarmManager mAlarmManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * True once the completion sound or vibration has been attached. While it is true,
     * updateMissionProgressNotification stops reposting id 1. onCreate and enterForeground reset
     * it.
     */
    private boolean mMissionCompleteNotificationPlayed;

    /**
     * Null while no challenge runs. startChallenge refuses to replace a non-null manager, and stop
     * clears it.
     */
    @Nullable
    private ChallengeManager mChallengeManager;

    /**
     * Created in onCreate, started by onStartCommand, run once per onAlarm and stopped by stop.
     */
    private AccelerometerEngine mAccelerometerEngine;

    public AccelerometerService() {
    }

    public class WalkServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package, such as
         * AccelerometerServiceConnection, can turn the binder back into the service.
         */
        AccelerometerService getService() {
            return AccelerometerService.this;
        }
    }

    /**
     * Called once upon service creation.
     */
    @Override
    public void onCreate() {
        mMissionCompleteNotificationPlayed = false;
        // The notification and alarm managers are used later without null checks, so every other
        // method relies on onCreate having run first.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        mAccelerometerEngine = new AccelerometerEngine(getApplication());
        super.onCreate();
    }

    /**
     * Puts the service in the foreground and starts the accelerometer engine.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground();
        mAccelerometerEngine.start();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again and restarts the engine; the intent is never read, so a null intent is
        // harmless.
        return START_STICKY;
    }

    /**
     * Connects this service to the activities.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Moves the service to the foreground with the mission progress notification.
     */
    private void enterForeground() {
        // Clears both notification ids and re-arms the one-time completion alert, so a new mission
        // can alert again.
        cancelNotifications();
        mMissionCompleteNotificationPlayed = false;

        Notification notification = buildMissionProgressNotification();
        // Uses the same id 1 that updateMissionProgressNotification posts with, so later updates
        // replace the foreground notification in place.
        startForeground(1, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildMissionProgressNotification() {
        // Intent to launch the main activity

        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        CharSequence title = getText(R.string.progress_notification_title);
        CharSequence content = getText(R.string.progress_notification_subtitle);

        // With no GameController, the notification keeps the default title and subtitle from the
        // string resources.
        GameController gameController = WalkApplication.getInstance().getGameController();

        if (gameController != null) {
            if (gameController.getMissionStatus() == GameController.MissionStatus.COMPLETE) {
                title = gameController.getMission().getEpisodeString() + " completed!";
                content = "Touch to see your activity summary";
            } else {
                double secondsExercisedTotal = gameController.getMissionState().getTotalExerciseTime();

                double secondsEpisode = 0.0;
                Route route = gameController.getRoute();
                if (route != null) {
                    // Episode length is the route's walking time scaled by the player's adaptive
                    // fitness rating. It stays 0 with no route, which makes minutesToGo 0.
                    secondsEpisode = route.walkingTimeWithMultiplier((float)
                            (WalkApplication.getInstance().getPlayer().getAdaptiveFitnessRatingIfEnabled()));
                }

                // Rounds up so any partial minute counts, e.g. 600 s episode minus 541 s done
                // gives ceil(0.98) = 1 minute. Overshooting gives zero minutes.
                int minutesToGo = (int)Math.ceil(Math.max(0, secondsEpisode - secondsExercisedTotal) / 60.0);

                title = gameController.getMission().getMissionName();

                // The singular text is used only at exactly 1. Zero minutes gives "0 minutes
                // remaining - keep walking!".
                if (minutesToGo == 1)
                    content = "Just one more minute to go!";
                else
                    content = "" + minutesToGo + " minutes remaining - keep walking!";
            }
        }

        Notification notification;
        Notification.Builder notificationBuilder = new Notification.Builder(this);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_walker);
        notificationBuilder.setContentIntent(contentIntent);

        // Uses build() on Jelly Bean and later, and the older getNotification() below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = notificationBuilder.build();
        else
            notification = notificationBuilder.getNotification();

        // The ongoing flag stops the user from swiping the progress notification away while the
        // service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;   // keep the notification open

        if (gameController != null && gameController.getMissionStatus() == GameController.MissionStatus.COMPLETE) {

            // Play sound or vibrate once when the mission is complete
            if (!mMissionCompleteNotificationPlayed) {

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Silent mode adds neither sound nor vibration. Normal mode adds the default
                // sound, and vibrate mode adds the default vibration.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        break;
                }

                // Set after the first complete build, so later periodic updates skip reposting and
                // the alert is not heard again.
                mMissionCompleteNotificationPlayed = true;
            }

            // Flash the notification light
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = 0xFFFECE00;
            // The light blinks 1500 ms on and 500 ms off. Unlike the sound, it is applied on every
            // complete build.
            notification.ledOnMS = 1500;
            notification.ledOffMS = 500;
        }

        return notification;
    }

    /**
     * The title counts the unlocks and the content joins their details with commas. For example,
     * two unlocks A and B give the plural title "2 …" and the content "A, B". An empty list gives
     * "0 " plus the plural title and keeps the default subtitle. This notification sounds on every
     * build, with no one-time flag.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildUnlockNotification(ArrayList<Collectible> recentUnlocks) {

        // Intent to launch the main activity
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        CharSequence title = getText(R.string.unlock_notification_default_title);
        CharSequence content = getText(R.string.unlock_notification_default_subtitle);

        if (recentUnlocks.size() == 1) {
            title = "1 " + getText(R.string.unlock_notification_singular_title);
        } else {
            title = recentUnlocks.size() + " "+ getText(R.string.unlock_notification_plural_title);
        }

        for (int i = 0; i < recentUnlocks.size(); i++) {
            Collectible c = recentUnlocks.get(i);
            if (i == 0) {
                content = ContentDataHelper.getContentDetails(c.getContentCode());
            } else {
                content = content + ", " + ContentDataHelper.getContentDetails(c.getContentCode());
            }
        }

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        Notification notification;

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_audio_unlock);
        notificationBuilder.setContentIntent(contentIntent);
        // Auto-cancel removes the unlock notification once the user taps it.
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = notificationBuilder.build();
        else
            notification = notificationBuilder.getNotification();

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        switch(audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                notification.defaults |= Notification.DEFAULT_SOUND;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                break;
        }

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0xFFFECE00;
        notification.ledOnMS = 1500;
        notification.ledOffMS = 500;

        return notification;
    }


    /**
     * Set alarm to wake phone in time <interval> amount of time
     */
    @Override
    public void setEngineAlarm(long interval) {
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm fires. For example, an interval of 60000 fires one minute from now.
        // Because the PendingIntent matches the previous one, set replaces any pending engine
        // alarm rather than adding another.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + interval, getAlarmPendingIntent());
    }

    public void cancelEngineAlarm() {
        // Cancelling works because getAlarmPendingIntent rebuilds an equal PendingIntent: same
        // receiver, request code 0 and flags.
        mAlarmManager.cancel(getAlarmPendingIntent());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private PendingIntent getAlarmPendingIntent() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // FLAG_RECEIVER_FOREGROUND gives the alarm broadcast foreground priority. The flag
            // exists only from Jelly Bean onward.
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onAlarm() {
        mAccelerometerEngine.run();
    }

    @Override
    public void updateMissionProgressNotification() {
        // Once the completion alert has played, updates are suppressed until enterForeground
        // resets the flag.
        if (!mMissionCompleteNotificationPlayed) {
            Notification notification = buildMissionProgressNotification();
            mNotificationManager.notify(1, notification);
        }
    }

    @Override
    public void updateUnlockNotification() {
        GameController gameController = WalkApplication.getInstance().getGameController();
        if (gameController != null) {
            ArrayList<Collectible> recentUnlocks = gameController.getRecentlyUnlockedCollectibles();

            // The notification is posted only when new unlocks are flagged. Clearing the flag
            // afterwards stops repeated calls from alerting again. Id 2 replaces any earlier
            // unlock notification.
            if (gameController.hasNewUnlocks()) {
                Notification notification = buildUnlockNotification(recentUnlocks);
                mNotificationManager.notify(2, notification);
                gameController.setNewUnlocks(false);
            }
        }
    }

    private void cancelNotifications() {
        mNotificationManager.cancel(1);
        mNotificationManager.cancel(2);
    }

    @Override
    public void startChallenge() {
        if (mChallengeManager != null) {
            Log.e(TAG, "startChallenge called when challenge is already set; ignoring");
            return;
        }

        GameController gameController = WalkApplication.getInstance().getGameController();
        if (gameController == null) {
            Log.e(TAG, "startChallenge called with no GameController available");
            return;
        }

        mChallengeManager = new ChallengeManager(gameController);
        // The countdown starts immediately after the manager is created.
        mChallengeManager.onStartCountdownTimer();
    }

    @Override
    public void onConnectionResult(Activity activity, ConnectionResult connectionResult) {
    }

    @Override
    public void onActivityResult(Context context, int requestCode) {
    }

    private void createWakeLock() {
        // Obtain the power manager
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Release the acquired wake lock.
     */
    public void releaseWakeLock() {
        // The wake lock is released only if it is held, then dropped to null. An existing lock
        // that is not held keeps its reference.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void stop() {
        if (mChallengeManager != null) {
            mChallengeManager.stop();
            mChallengeManager = null;
        }

        mAccelerometerEngine.stop();
        cancelEngineAlarm();
        cancelNotifications();
        // Passing true also removes the foreground notification, in addition to the cancel calls
        // above.
        stopForeground(true);
    }
}
