/*
 * Developer tools that act on the running game and its files. Simulated walking builds one WALKING
 * AccelerometerReport stamped now and passes it to the GameController, either on request or on
 * resume according to preferences. Other helpers force mission completion or abort, unlock every
 * mission for the player, or wipe state, database and preferences before killing the process. The
 * OBB helpers share getObbPath and getObbName to copy expansion files from the Download folder,
 * report whether they are present and enqueue downloads with DownloadManager.
 */
package com.dalralix.thewalk.helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.service.accelerometer.Classification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestingHelper {

    /**
     * Adds walking time to the current mission as if the player had walked a given number of minutes
     *
     */
    public static void doMinutesWalking(int minutes) {
        GameController gameController = WalkApplication.getInstance().getGameController();

        // Without a GameController, nothing is reported.
        if (gameController != null) {
            AccelerometerReport report = new AccelerometerReport();
            report.classification = Classification.WALKING;
            report.timePeriodBefore = 0;
            // The report covers minutes * 60 seconds after its timestamp and none before; 30
            // minutes gives timePeriodAfter 1800.
            report.timePeriodAfter = minutes * 60;
            report.setTimestamp(WalkDate.doubleTime());

            gameController.update(report);
        }
    }

    public static void doMinutesWalkingOnResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalkApplication.getInstance());
        boolean simulateMinutesWalking = prefs.getBoolean("key_simulate_on_return", false);

        if (simulateMinutesWalking) {
            // The minutes setting is stored as a string; Integer.parseInt throws
            // NumberFormatException if it isn't a whole number.
            int minutes = Integer.parseInt(prefs.getString("key_simulate_on_return_minutes", "0"));
            TestingHelper.doMinutesWalking(minutes);
        }
    }

    /**
     * Forces the current mission to be completed
     */
    public static void completeMission() {
        // forceMissionCompleted gets false here and true in abortMission; the GameController is
        // used without a null check.
        WalkApplication.getInstance().getGameController().forceMissionCompleted(false);
    }

    /**
     * Forces the current mission to be aborted
     */
    public static void abortMission() {
        WalkApplication.getInstance().getGameController().forceMissionCompleted(true);
    }

    public static void unlockAllMissions() {
        MissionSummary[] allMissions = WalkApplication.getInstance().getAllMissions();
        Player player = WalkApplication.getInstance().getPlayer();
        SQLiteDatabase db = WalkApplication.getInstance().getDatabaseHelper().getWritableDatabase();

        for (MissionSummary mission : allMissions) {
            // Each mission is unlocked through the player, using the writable database.
            player.unlockMission(mission, db);
        }
    }

    public static void destroyRestart() {
        WalkApplication app = WalkApplication.getInstance();
        app.deleteState();
        app.deleteDatabase("TheWalk.db");
        // commit writes synchronously, so the preferences are cleared before the process is killed
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();

        WalkServiceManager walkServiceManager = app.getWalkServiceManager();
        if (walkServiceManager != null) {
            walkServiceManager.stopWalkService();
        }

        // Killing the process last drops every in-memory object that still reflects the deleted
        // data.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isTestingModeEnabled() {
        return false;
    }

    public static void installNewOBBs(Context context) {
        // Source files are expected in the Download folder on external storage, under the same
        // names they get in the OBB folder.
        String downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download/";
        String destinationPath = TestingHelper.getObbPath(context);
        String obbName = TestingHelper.getObbName(context, false);
        String patchName = TestingHelper.getObbName(context, true);

        // Creates the OBB folder and any missing parents before copying.
        new File(destinationPath).mkdirs();

        copyIfChanged(context, downloadPath + obbName, destinationPath + obbName, "main OBB");
        copyIfChanged(context, downloadPath + patchName, destinationPath + patchName, "patch OBB");
    }

    private static String getObbPath(Context context) {
        // The per-package OBB folder on external storage, ending in a slash so file names can be
        // appended.
        return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + "/";
    }

    private static String getObbName(Context context, boolean patch) {
        int extension;

        if (patch) {
            extension = 0; // patch obb is always 0
        }
        else {
            extension = 24;
        }

        // Produces names of the form main.24.<package>.obb or patch.0.<package>.obb.
        return (patch ? "patch" : "main") + "." + extension + "." + context.getPackageName() + ".obb";
    }

    private static void copyIfChanged(Context context, String srcPath, String dstPath, String name) {
        File src = new File(srcPath);
        File dst = new File(dstPath);

        if (src.exists()){
            // Only file sizes are compared. A missing destination has length 0, so any non-empty
            // source is copied, while a missing source does nothing and shows no toast.
            if (src.length() == dst.length()) {
                Toast.makeText(context, "Skipping new " + name + " because file size is unchanged.", Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    copy(src, dst);
                    Toast.makeText(context, "New " + name + " installed", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(context, "Failed to install new " + name, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Both streams are closed, also when an IOException ends the copy.
     */
    private static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is written as soon as it is read.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        }
    }

    public static String getOBBStatus(Context context) {
        String obbPath = TestingHelper.getObbPath(context);
        String obbName = TestingHelper.getObbName(context, false);
        String patchName = TestingHelper.getObbName(context, true);

        boolean mainOBBExists = new File(obbPath + obbName).exists();
        boolean patchExists = new File(obbPath + patchName).exists();

        // The status text reflects only the main OBB.
        return mainOBBExists ? "Main OBB is present" : "Main OBB is missing";
    }

    public static boolean isOBBsInstalled(Context context) {
        String obbPath = TestingHelper.getObbPath(context);
        String obbName = TestingHelper.getObbName(context, false);
        String patchName = TestingHelper.getObbName(context, true);

        boolean mainOBBExists = new File(obbPath + obbName).exists();
        boolean patchExists = new File(obbPath + patchName).exists();

        // Only the main OBB decides the result.
        return mainOBBExists;
    }

    public static void downloadOBBs(Context context) {
        String obbName = TestingHelper.getObbName(context, false);
        String patchName = TestingHelper.getObbName(context, true);
        String obbPath = TestingHelper.getObbPath(context);
        // Creates the OBB folder as the download destination; only the main OBB is enqueued.
        new File(obbPath).mkdirs();

        TestingHelper.downloadOBB(context, obbName);
    }

    public static void downloadOBB(Context context, String name) {
        String url = "";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(name);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is written straight into the OBB folder under the given name, with a
        // notification shown while downloading and after completion.
        request.setDestinationUri(Uri.fromFile(new File(TestingHelper.getObbPath(context) + name)));

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    public static boolean isEverythingWalking(){
        // The preference is read only when testing mode is on; otherwise the result is false.
        if(isTestingModeEnabled()){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalkApplication.getInstance());
            return prefs.getBoolean("key_always_classify_walking", false);
        }
        else {
            return false;
        }
    }
}
