/*
 * Opens the app's SQLite file through SQLiteOpenHelper and hands schema creation and upgrades to
 * the three table classes, calling each in turn. It can also copy the database file to external
 * storage.
 */
package br.com.obvitro.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "showtec_app_rastreamento.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, and each table class
   * then drops and recreates its table, losing all rows.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * Kept so exportDB can resolve the database file path.
   */
  private Context context;
	
  public DatabaseHelper(Context context) {
	  super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // Runs only when the database file does not exist yet, building all three tables in one pass.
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
  
  /**
   * Copies the database file to the external storage directory under the same name. Called after
   * close(); a failure is printed, not thrown.
   */
  public void exportDB() {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(context.getDatabasePath(DATABASE_NAME));
      out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), DATABASE_NAME));
      // Copies in 8192-byte chunks until read returns -1 at end of file.
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      // Each stream is closed in its own try, so a failure closing the input still lets the output
      // close.
      try { if (in != null) in.close(); } catch (IOException ex) { ex.printStackTrace(); }
      try { if (out != null) out.close(); } catch (IOException ex) { ex.printStackTrace(); }
    }
  }


}
