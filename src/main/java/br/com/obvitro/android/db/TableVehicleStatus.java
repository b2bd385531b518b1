/*
 * Defines the schema of the vehicle status records. Each constant names one column of
 * table_vehicle_status, and DATABASE_CREATE declares the same names with their SQLite types.
 * onCreate builds the table for a new database, and onUpgrade drops and rebuilds it, discarding
 * all rows.
 */
package br.com.obvitro.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TableVehicleStatus {

	public static final String TABLE_VEHICLE_STATUS = "table_vehicle_status";
	/**
	 * Declared integer primary key, so SQLite uses it as the rowid and assigns a value when an
	 * insert leaves it out.
	 */
	public static final String id = "id";
	public static final String vehicle_plate = "vh_plate";
	public static final String status_serial = "serial";
	public static final String status_isValidData = "valid_data";
	public static final String status_timestamp_sys = "timestamp_sys";
	public static final String status_timestamp_evt = "timestamp_evt";
	/**
	 * Latitude, longitude and voltage are text columns, so comparisons and ordering on them are
	 * textual, not numeric.
	 */
	public static final String status_latitude = "latitude";
	public static final String status_longitude = "longitude";
	public static final String status_velocity = "velocity";
	public static final String status_odometer = "odometer";
	public static final String status_rpm = "rpm";
	public static final String status_hourmeter = "st_hourmeter";
	/**
	 * The GPRS, GPS, ignition and valid-data flags are integer columns, since SQLite has no
	 * boolean type.
	 */
	public static final String status_isGprsOn = "st_gprs";
	public static final String status_isGpsOn = "st_gps";
	public static final String status_isIgnitionOn = "ignition";
	public static final String status_temperature = "temperature";
	public static final String status_voltage = "voltage";
		
	/**
	 * Columns are listed in a different order from the constants, which does not matter to code
	 * that reads by column name.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE table_vehicle_status ( " +
			"id integer primary key, vh_plate text, st_hourmeter integer, st_gprs integer, st_gps integer, " +
			"ignition integer, valid_data integer, latitude text, longitude text, odometer integer, " +
			"rpm integer, serial text, temperature integer, timestamp_evt integer, timestamp_sys integer, " +
			"velocity integer, voltage text );";
	
	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(TableVehicleStatus.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS table_vehicle_status");
	    onCreate(database);
	}

	
}
