package com.dalralix.thewalk.data;

import android.content.Context;

public class TheWalkTestDatabaseHelper extends TheWalkDatabaseHelper {

  public static final String DATABASE_NAME = "TheWalkTest.db";

  private TheWalkTestDatabaseHelper(Context context) {
    super(context, DATABASE_NAME);
  }

  /**
   * Returns a new helper on each call, on the test database file.
   */
  public static TheWalkDatabaseHelper getHelper( Context context ) {
    return new TheWalkTestDatabaseHelper( context );
  }
}
