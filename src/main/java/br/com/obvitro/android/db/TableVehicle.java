/*
 * Defines the vehicle table keyed by vh_code, holding each vehicle's plate.
 */
package br.com.obvitro.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TableVehicle {
	
	public static final String TABLE_VEHICLE = "table_vehicle";
	public static final String vehicle_code = "vh_code";
	public static final String vehicle_plate = "vh_plate";

	/**
	 * The primary key on vh_code makes a second insert with the same code fail, so
	 * SQLiteDatabase.insert returns -1.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE table_vehicle ( " +
			"vh_code integer, vh_plate text, primary key (vh_code) );";

	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(TableVehicle.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // Runs for any version pair and discards every vehicle row.
	    database.execSQL("DROP TABLE IF EXISTS table_vehicle");
	    onCreate(database);
	}
}
