/*
 * Binds the helper to its database file name and adds a static export. The export copies that file
 * byte for byte to a timestamped file in the Download folder of external storage. exportDatabase
 * finds the file through the static context stored by the constructor, so getHelper must have run
 * at least once first. It returns true only when the copy completed.
 */
package com.dalralix.thewalk.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class TheWalkProductionDatabaseHelper extends TheWalkDatabaseHelper {

  public static final String DATABASE_NAME = "TheWalk.db";

  /**
   * Hides the parent's constant of the same name. The version given to SQLiteOpenHelper comes from
   * TheWalkDatabaseHelper's constructor, which uses its own DATABASE_VERSION.
   */
  public static final int DATABASE_VERSION = 1;

  private static final String TAG = TheWalkProductionDatabaseHelper.class.getSimpleName();
  /**
   * Overwritten by every construction, so the most recent helper's context is used by
   * exportDatabase.
   */
  private static Context mContext;
  /**
   * Gates only some of the info logs; the others are always written.
   */
  private static final boolean debugLog = true;

  private static final String THE_WALK_EXPORT_DB_PREFIX = "_theWalkData";
  private static final String THE_WALK_EXPORT_DB_SUFFIX = ".sqlite";

  private TheWalkProductionDatabaseHelper(Context context) {
    super(context, DATABASE_NAME);
    mContext = context;
  }

  public static TheWalkDatabaseHelper getHelper( Context context ) {
    // Creates a new instance on every call and stores its context statically.
    return new TheWalkProductionDatabaseHelper( context );
  }

  /*
    Copies the database file by reading the in-bound SqlLite database file
    stream and writing that stream out to a timestamped file in the
    Download folder of external storage.
  */
  @SuppressWarnings("CallToThreadDumpStack")
  public static boolean exportDatabase() {
    if (debugLog) {
      Log.i(TAG, "*** DBG : exportDatabase()");
    }

    boolean success = false;

    Calendar c = Calendar.getInstance();
    int seconds = c.get(Calendar.SECOND);
    int minutes = c.get(Calendar.MINUTE);
    int hours = c.get(Calendar.HOUR_OF_DAY);
    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
    int month = c.get(Calendar.MONTH) +1;   // zero based
    int year = c.get(Calendar.YEAR);
    // Fields are joined with hyphens and not zero-padded, so hour 9 and minute 5 become "9-5".
    String sTimeStamp = Integer.toString(year)
        + "-" + Integer.toString(month)
        + "-" + Integer.toString(dayOfMonth)
        + "-" + Integer.toString(hours)
        + "-" + Integer.toString(minutes)
        + "-" + Integer.toString(seconds);


    // When storage is not writable, no copy is attempted and false is returned.
    if ( checkExternalMedia() ) {
      // Can be read and written
      File root = Environment.getExternalStorageDirectory();
      if (debugLog) {
        Log.i(TAG, "\n" + "External file system root: " + root);
      }
      File sharedFolder = new File(root.getAbsolutePath() + "/Download");
      // If the folder cannot be created, opening the output stream fails with
      // FileNotFoundException, which is caught below.
      sharedFolder.mkdirs();

      String sExportDbFileName = THE_WALK_EXPORT_DB_PREFIX
                  + "_" + sTimeStamp
                  + THE_WALK_EXPORT_DB_SUFFIX;

      File exportDbFile = new File(
          sharedFolder,
          sExportDbFileName );

      // Relies on mContext having been set by a constructor.
      String sInFileName = TheWalkProductionDatabaseHelper.getDatabasePath(mContext);
      // try-with-resources closes both streams even when reading or writing fails.
      try (FileOutputStream expFileOutStream = new FileOutputStream( exportDbFile );
           InputStream inPutDbStream = new FileInputStream( sInFileName )) {

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[ 1024 ];
        int length;
        // read returns -1 at end of file, which ends the loop.
        while ((length = inPutDbStream.read(buffer)) > 0) {
          expFileOutStream.write(buffer, 0, length);
        }

        expFileOutStream.flush();

        // Set only after every byte has been written and flushed.
        success = true;

      } catch (FileNotFoundException e) {
        e.printStackTrace();
        Log.e(TAG, "******* File not found. Did you"
                + " add a WRITE_EXTERNAL_STORAGE permission to the manifest?");
      } catch (IOException e) {
        Log.e(TAG, "Couldn't copy database", e);
      }

      // Logged whether or not the copy succeeded.
      Log.i(TAG, "\n\n"
          + "File written to " + exportDbFile);
    }

    return success;
  }


  // Check whether the external storage is readable and writable
  private static boolean checkExternalMedia(){
    boolean mExternalStorageAvailable;
    boolean mExternalStorageWriteable;
    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED counts as usable; a read-only mount makes the export skip.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // Can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // Can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Can't read or write
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    Log.i( TAG,
        "\n\n"
            +"External Media: "
              + "readable=" + mExternalStorageAvailable
              + " writable=" + mExternalStorageWriteable);

    return ( mExternalStorageAvailable && mExternalStorageWriteable );
  }

  private static String getDatabasePath(Context context) {
    // Resolves the file in the app's private database directory.
    return context.getDatabasePath(DATABASE_NAME).getPath();
  }

}
