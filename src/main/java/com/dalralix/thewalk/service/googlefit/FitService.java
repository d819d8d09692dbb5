/*
 * Runs as a foreground Android service that turns Google Fit step data into game progress reports
 * and keeps the mission and unlock notifications current. Starting the service moves it to the
 * foreground and connects a FitClient. The client's data point listener filters points by the time
 * gap between them and posts FitUpdateReports to the registered UpdateReportReceiver on the main
 * thread. Binding returns a binder for the same process and acquires a wake lock; callers then
 * drive notification updates, the challenge start and Google Fit connection results through the
 * WalkService methods. Notification id 1 is the foreground mission-progress notification and id 2
 * is the unlock alert.
 */
package com.dalralix.thewalk.service.googlefit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.UpdateReportReceiver;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.helpers.ContentDataHelper;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.service.ChallengeManager;
import com.dalralix.thewalk.service.WalkService;
import com.dalralix.thewalk.ui.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FitService extends Service implements WalkService {

    private static final boolean DLOG = false;
    private static final boolean DLOG_NOTIFICATIONS = false;


    private static final String TAG = "FitService";

    /**
     * Set by FitServiceConnection after binding; until then, data points that pass the filter are
     * dropped.
     */
    private UpdateReportReceiver updateReceiver;
    /**
     * Reports are posted here so onNewReport runs on the main thread, whatever thread delivers the
     * Fit data points.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private FitClient mGoogleFitClient;

    /**
     * Action of the local broadcast sent by FitClient when a connection fails and by
     * onActivityResult when consent is cancelled; the extras below travel with it.
     */
    public static final String FIT_NOTIFY_INTENT          = "fitStatusUpdateIntent";
    public static final String FIT_EXTRA_CONNECTION_MESSAGE = "fitFirstConnection";
    public static final String FIT_EXTRA_NOTIFY_FAILED_INTENT = "fitExtraFailedIntent";
    public static final String FIT_EXTRA_NOTIFY_FAILED_STATUS_CODE = "fitExtraFailedStatusCode";

    /**
     * Sent in the status-code extra when the consent flow returns RESULT_CANCELED; no resolution
     * intent comes with it.
     */
    public static final int FIT_CANCELLED_INTENT = -5;

    /** Notification variables */
    private NotificationManager mNotificationManager;
    /**
     * One builder is kept and given a new title on each progress update, so every rebuilt
     * notification keeps the icon and tap intent set in createNotificationBuilder.
     */
    private Notification.Builder mNotificationBuilder;
    /**
     * Set once the completion sound or vibration has fired; while it is true, progress updates are
     * skipped, and only enterForeground clears it.
     */
    private boolean mMissionCompleteNotificationPlayed;

    private OnDataPointListener mDatapointHandler;

    @Nullable
    private ChallengeManager mChallengeManager;

    /**
     * Null until the first bind and set back to null by releaseWakeLock, so the next bind creates
     * a new lock.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Returns the service object itself, so it works only for clients bound from the same process.
     */
    public class WalkServiceBinder extends Binder {
        FitService getService() {
            return FitService.this;
        }
    }

    private final IBinder mBinder = new WalkServiceBinder();

    public void setUpdateReceiver(UpdateReportReceiver updateReceiver) {
        this.updateReceiver = updateReceiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleFitClient = new FitClient();

        // Init notification stuff
        mMissionCompleteNotificationPlayed = false;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationBuilder = createNotificationBuilder();

        mDatapointHandler = new OnDataPointListener() {
            // The previous point, kept whether or not that point passed the check.
            private DataPoint lastDataPoint;
            @Override
            public void onDataPoint(final DataPoint dataPoint) {

                // Points that arrive before a receiver is attached are discarded, but they still
                // become the reference for the next gap check.
                if (passesDurationCheck(dataPoint) && updateReceiver != null) {

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            updateReceiver.onNewReport(new FitUpdateReport(dataPoint));

                        }
                    });
                }

                this.lastDataPoint = dataPoint;
            }

            // Passes only if the previous data point is less than two minutes older
            private boolean passesDurationCheck(DataPoint dataPoint) {
                // The first point after creation has no previous point and always fails. Example:
                // a previous point at 1000 s and this one at 1090 s gives a gap of 90 < 120, so it
                // passes; at 1120 s the gap is exactly 120 and it fails.
                boolean passed = false;
                if (this.lastDataPoint != null) {

                    long lastpoint = this.lastDataPoint.getTimestamp(TimeUnit.SECONDS);
                    long thisPoint = dataPoint.getTimestamp(TimeUnit.SECONDS);

                    if ((thisPoint - lastpoint) < 120) {
                        passed = true;
                    }
                }
                return passed;
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command enters the foreground again and calls connect again, which reuses the
        // existing client object.
        enterForeground();

        mGoogleFitClient.connect(this, mDatapointHandler);

        // START_STICKY asks the system to recreate the service after it is killed; this calls
        // onStartCommand again and so reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Acquire wake lock on first activity connecting
        if(mWakeLock == null) {
            createWakeLock();
        }
        mWakeLock.acquire(); // TODO should this have a timeout, for safety?
        return mBinder;
    }

    private void enterForeground() {

        // Make sure any old notifications are gone
        cancelNotifications();
        mMissionCompleteNotificationPlayed = false;

        Notification n = buildMissionProgressNotification();

        // Id 1 is shared with updateMissionProgressNotification, so later progress updates replace
        // this foreground notification in place.
        startForeground(1, n);
    }

    private Notification.Builder createNotificationBuilder() {
        // Tapping the notification opens MainActivity; the title and text set here are defaults
        // that each build overwrites.
        return new Notification.Builder(this)
                .setContentTitle(getText(R.string.progress_notification_title))
                .setContentText(getText(R.string.progress_notification_subtitle))
                .setSmallIcon(R.drawable.ic_notification_walker)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
    }

    @TargetApi(16)
    private Notification buildMissionProgressNotification() {

        CharSequence contentTitle = getText(R.string.progress_notification_title);
        CharSequence contentText = getText(R.string.progress_notification_subtitle);

        // Without a controller, the default title and subtitle are used and no completion sound or
        // lights are added.
        GameController controller = WalkApplication.getInstance().getGameController();

        Notification n;

        if (controller != null) {
            if (controller.getMissionStatus() == GameController.MissionStatus.COMPLETE) {
                contentTitle = controller.getMission().getEpisodeString() + " completed!";
                contentText = "Touch to see your activity summary";
            } else {
                double completedTime = controller.getMissionState().getTotalExerciseTime();
                Route route = controller.getRoute();
                double routeTime = 0.0;

                // The route may not be available yet
                if (route != null) {
                    // Without a route, routeTime stays 0, so remaining is floored at 0 and the
                    // text reads "0 minutes remaining".
                    routeTime = route.walkingTimeWithMultiplier((float) WalkApplication.getInstance().getPlayer().getAdaptiveFitnessRatingIfEnabled());
                }

                double remaining = Math.max(0, routeTime - completedTime);

                // Rounds up to whole minutes. Example: a route of 1830 s with 1200 s walked leaves
                // 630 s, which is 10.5 minutes and shows as 11; 30 s left gives 1, which shows the
                // one-minute text.
                int minutesRemaining = (int) Math.ceil(remaining / 60.0);
                contentTitle = controller.getMission().getMissionName();
                if (minutesRemaining == 1) {
                    contentText = "Just one more minute to go!";
                } else {
                    contentText = minutesRemaining + " minutes remaining - keep walking!";
                }
            }
        }

        mNotificationBuilder.setContentTitle(contentTitle);
        mNotificationBuilder.setContentText(contentText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = mNotificationBuilder.build();
        } else {
            n = mNotificationBuilder.getNotification();
        }
        // Marked as ongoing, so the user can't swipe the progress notification away.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        if (controller != null && controller.getMissionStatus() == GameController.MissionStatus.COMPLETE) {
            // The sound or vibration follows the ringer mode and fires only on the first completed
            // build, but the lights are set on every completed build.
            if (!mMissionCompleteNotificationPlayed) {
                // Only play the sound once!
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL: {
                        n.defaults |= Notification.DEFAULT_SOUND;
                        break;
                    }
                    case AudioManager.RINGER_MODE_VIBRATE: {
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                        break;
                    }
                    default:
                    case AudioManager.RINGER_MODE_SILENT: {
                        // No sound by default for silent
                        break;
                    }
                }

                // Update the mission complete flag
                mMissionCompleteNotificationPlayed = true;
            }
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledARGB = 0xFFFECE00;
            n.ledOnMS = 1500;
            n.ledOffMS = 500;
        }
        return n;
    }

    @TargetApi(16)
    private Notification buildUnlockNotification(ArrayList<Collectible> items) {

        PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        String contentTitle = "";
        String contentText = "";

        // Example: three items give "3 " plus the plural title, and the content details of each
        // item joined as "A, B, C"; an empty list gives "0 " with the plural title and no content
        // text.
        if (items.size() == 1) {
            contentTitle = "1 " + getText(R.string.unlock_notification_singular_title);
        } else {
            contentTitle = items.size() + " " + getText(R.string.unlock_notification_plural_title);
        }

        for (int i = 0; i < items.size(); i++) {
            Collectible c = items.get(i);
            if (i == 0) {
                contentText = ContentDataHelper.getContentDetails(c.getContentCode());
            } else {
                contentText += ", " + ContentDataHelper.getContentDetails(c.getContentCode());
            }
        }

        Notification n;

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(contentTitle);

        if (contentText != null && !contentText.isEmpty()) {
            builder.setContentText(contentText);
        }

        builder.setSmallIcon(R.drawable.ic_notification_audio_unlock);
        builder.setContentIntent(notifyIntent);
        // Dismissed when tapped, unlike the ongoing progress notification.
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.build();
        } else {
            //noinspection deprecation
            n = builder.getNotification();
        }

        // Play the sound straight away for new unlock notifications
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unlike the progress notification, this alert sounds or vibrates, following the ringer
        // mode, every time it is built.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL: {
                n.defaults |= Notification.DEFAULT_SOUND;
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE: {
                n.defaults |= Notification.DEFAULT_VIBRATE;
                break;
            }
            default:
            case AudioManager.RINGER_MODE_SILENT: {
                // No sound by default for silent
                break;
            }
        }
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB = 0xFFFECE00;
        n.ledOnMS = 1500;
        n.ledOffMS = 500;

        return n;
    }

    @Override
    public void updateMissionProgressNotification() {

        // Once completion has been signalled, the final notification stays unchanged until
        // enterForeground resets the flag.
        if (!mMissionCompleteNotificationPlayed) {
            // Only make changes to the notification if the completion alert hasn't been played
            Notification n = buildMissionProgressNotification();
            mNotificationManager.notify(1, n);
        }
    }

    @Override
    public void updateUnlockNotification() {
        GameController controller = WalkApplication.getInstance().getGameController();
        if(controller != null) {
            ArrayList<Collectible> unlockedItems = controller.getRecentlyUnlockedCollectibles();

            // Set the alert if new items are unlocked
            if(controller.hasNewUnlocks()) {
                // Id 2 replaces any earlier unlock notification with the current list of recently
                // unlocked items.
                Notification n = buildUnlockNotification(unlockedItems);
                // TODO consider cancelling the previous unlocks notification instead of just overwriting it
                mNotificationManager.notify(2, n);

                // Make sure we don't alert again for the same items
                controller.setNewUnlocks(false);
            }
        }
    }

    @Override
    public void startChallenge() {

        // Abandon if race condition (set mChallengeManager to null before new mission starts)
        if (mChallengeManager != null) {
            Log.e(TAG, "startChallenge called when challenge is already set; ignoring");
        } else {
            GameController controller = WalkApplication.getInstance().getGameController();
            if (controller == null) {
                Log.e(TAG, "startChallenge called with no GameController available");
            } else {
                // A manager is created only when none exists; stop clears the field so that a
                // later challenge can start.
                mChallengeManager = new ChallengeManager(controller);
                mChallengeManager.onStartCountdownTimer();
            }
        }
    }

    @Override
    public void onConnectionResult(Activity activity, ConnectionResult result) {
        // Hands the result to FitClient, which reconnects, starts the consent flow or shows the
        // Play services dialog.
        mGoogleFitClient.onConnectionResult(activity, result);
    }

    @Override
    public void onActivityResult(Context context, int resultCode) {

        switch (resultCode) {
            case Activity.RESULT_OK:
                // Consent was granted, so connect again with the same listener; the existing
                // client object is reused.
                mGoogleFitClient.connect(this, mDatapointHandler);
                break;
            case Activity.RESULT_CANCELED:

                // The cancellation is broadcast with FIT_CANCELLED_INTENT as its status code and
                // no resolution intent; any other result code is ignored.
                Intent outcomeIntent = new Intent(FIT_NOTIFY_INTENT);
                outcomeIntent.putExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_STATUS_CODE,
                        FIT_CANCELLED_INTENT);
                LocalBroadcastManager.getInstance(context).sendBroadcast(outcomeIntent);
                break;
            default:
                break;
        }
    }

    private void createWakeLock() {
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so Fit data points
        // can still be handled.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    private void releaseWakeLock() {
        // Releases a lock only while it is held; a lock that was never created or is already
        // released is left alone.
        if(mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void setEngineAlarm(long duration) {

    }

    @Override
    public void onAlarm() {

    }

    @Override
    public void stop() {
        // The challenge is stopped and cleared first so startChallenge can run again; then the Fit
        // connection, wake lock and notifications go, and stopForeground(true) also removes the
        // foreground notification.
        if (mChallengeManager != null) mChallengeManager.stop();
        mChallengeManager = null;
        mGoogleFitClient.onStop();
        releaseWakeLock();
        cancelNotifications();
        stopForeground(true);
    }

    private void cancelNotifications() {
        // Ids 1 and 2 match the progress and unlock notifications posted above.
        mNotificationManager.cancel(1);
        mNotificationManager.cancel(2);
    }


}
