package br.com.obvitro.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "showtec_app_rastreamento.db";
  /**
   * Raising this number runs onUpgrade, which drops and recreates all three tables and loses their
   * rows.
   */
  private static final int DATABASE_VERSION = 1;
	
  public DatabaseHelper(Context context) {
	  super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Runs only when the database file does not exist yet.
    TableVehicle.onCreate(database);
    TableVehicleStatus.onCreate(database);
    TableApp.onCreate(database);
  }

@Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    TableVehicle.onUpgrade(database, oldVersion, newVersion);
    TableVehicleStatus.onUpgrade(database, oldVersion, newVersion);
    TableApp.onUpgrade(database, oldVersion, newVersion);
  }
  
  public void exportDB() {
  }


}
