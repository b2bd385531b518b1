/*
 * Stores vehicle status records (EqpData) in the SQLite table table_vehicle_status and reads them
 * back. open must succeed before any other method runs, because every query uses the database
 * handle it sets. Each read maps rows through cursorToEqpData. insert drops a record whose
 * timestamp_sys is already stored, and otherwise inserts a new row or updates the row with the
 * same id. close shuts the helper and then calls its exportDB.
 */
package br.com.obvitro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.galrivik.ws.rastreamento.data.EqpData;

import java.util.LinkedList;
import java.util.List;

public class TableVehicleStatusAdapter {

	/**
	 * Created on each open; close acts on it, so calling close before open throws inside the try
	 * and only prints the error.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Null until open gets a writable handle; all query methods use it without a null check.
	 */
	private SQLiteDatabase database;
	
	public boolean isOpen(){
		return( database != null && database.isOpen() );
	}

	/**
	 * Open database connection
	 */
	public boolean open(Context context) {

		// Stays false when any step throws, so dbHelper may be set while database is still null.
		boolean success = false;

		try{
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
			
			// force FK
			database.execSQL("PRAGMA foreign_keys=ON;");
			
			success = true;
		} catch(Exception e){
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Close database connection
	 */
	public void close() {
		try{
			dbHelper.close();
			dbHelper.exportDB();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public SQLiteDatabase getDatabase(){
		return database;
	}
	
	/**
	 * An aggregate query always returns one row, so an empty table gives 0; count(id) counts only
	 * rows whose id is not null.
	 */
	public long count(){

		long records = 0;
		Cursor cursor = database.rawQuery("select count(id)  from table_vehicle_status", null);
		if ( cursor.moveToFirst() ){				
			records = ( cursor.getLong( 0 ) );  
		}
		cursor.close();

		return records;
	}
	
	/**
	 * Returns null when no row has this id; insert relies on that to choose between insert and
	 * update.
	 */
	public EqpData getEqpData( int id ){
		EqpData eqpData = null;

		Cursor cursor = database.rawQuery(" select * "
				+ " from table_vehicle_status"
				+ " where id = ? ",
				new String[]{Integer.toString( id )} );


		if ( cursor.moveToNext() ) {	
			eqpData = cursorToEqpData( cursor );
		}

		cursor.close();

		return eqpData;
	}
	
	/**
	 * Newest rows come first by descending id, at most limit of them; SQLite treats a negative
	 * LIMIT as no limit, and no match gives an empty list.
	 */
	public List<EqpData> getListEqpData( String plate, int limit ){
		List<EqpData> listEqpData = new LinkedList<EqpData>();

		Cursor cursor = database.rawQuery(" select * "
				+ " from table_vehicle_status"
				+ " where vh_plate = ? "
				+ " order by id DESC "
				+ " limit ? ",
				new String[]{plate, Integer.toString(limit)} );

		while ( cursor.moveToNext() ) {	
			EqpData eqpData = cursorToEqpData( cursor );

			if ( eqpData != null ){			
				listEqpData.add(eqpData);	
			}
		}

		cursor.close();

		return listEqpData;
	}
	
	public long countEqpData( String plate ){
		long records = 0;

		Cursor cursor = database.rawQuery(" select count(id) "
				+ " from table_vehicle_status"
				+ " where vh_plate = ? ",
				new String[]{plate} );


		if ( cursor.moveToFirst() ){				
			records = ( cursor.getLong( 0 ) );  
		}
		cursor.close();

		return records;
	}
	
	/**
	 * A record counts as a duplicate when any stored row has the same timestamp_sys, whatever its
	 * id or plate.
	 */
	public boolean isDuplicated( EqpData eqpData){
		boolean isDuplicated = false;

		long records = 0;
		Cursor cursor = database.rawQuery(" select count(id) "
				+ " from table_vehicle_status"
				+ " where timestamp_sys = ? ",
				new String[]{Long.toString( eqpData.getTimestamp_sys() )} );


		if ( cursor.moveToFirst() ){				
			records = ( cursor.getLong( 0 ) );  
		}
		cursor.close();

		if ( records > 0 ){
			isDuplicated = true;
		}

		return isDuplicated; 
	}

	/**
	 * Synchronized so the duplicate check, the existence check and the write are not interleaved
	 * by another insert on this adapter. Returns -1 for a duplicate; otherwise it returns the new
	 * row id, or the record's id when an existing row is updated. Example: id 5 is stored with a
	 * different timestamp_sys, so the update branch runs and 5 is returned.
	 */
	public synchronized long insert ( EqpData eqpData ){	

		long insertedId;

		if ( isDuplicated( eqpData ) ){
			insertedId = -1;
		}else{

			ContentValues contentValues = new ContentValues();
			contentValues.put("id", eqpData.getId() );
			contentValues.put("vh_plate", eqpData.getPlate()  );
			contentValues.put("st_hourmeter", eqpData.getHourmeter()  );
			// SQLite has no boolean type, so flags are stored as 1 or 0, and cursorToEqpData reads
			// any value above 0 as true.
			contentValues.put("st_gprs" , eqpData.isIsGprsOn() ? 1 : 0  );
			contentValues.put("st_gps" , eqpData.isIsGpsOn() ? 1 : 0  );
			contentValues.put("ignition" , eqpData.isIsIgnitionOn() ? 1 : 0  );
			contentValues.put("valid_data" , eqpData.isIsValidData() ? 1 : 0  );
			contentValues.put("latitude", eqpData.getLatitude() );
			contentValues.put("longitude", eqpData.getLongitude() );
			contentValues.put("odometer", eqpData.getOdometer() );
			contentValues.put("rpm", eqpData.getRpm() );
			contentValues.put("serial", eqpData.getSerial() );
			contentValues.put("temperature", eqpData.getTemperature() );
			contentValues.put("timestamp_evt", eqpData.getTimestamp_evt() );
			contentValues.put("timestamp_sys", eqpData.getTimestamp_sys() );
			contentValues.put("velocity", eqpData.getVelocity() );
			contentValues.put("voltage", eqpData.getVoltage() );

			// Preset to the record's id so the update branch returns it unchanged.
			insertedId = eqpData.getId();
			EqpData savedEqpData = getEqpData( eqpData.getId() );

			if ( savedEqpData == null ){
				database.beginTransaction();
				// SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails.
				insertedId = database.insert( "table_vehicle_status", null, contentValues);  
				database.setTransactionSuccessful();
				database.endTransaction();
			}else{
				database.beginTransaction();
				database.update( "table_vehicle_status", contentValues, "id=" + eqpData.getId(), null );		
				database.setTransactionSuccessful();
				database.endTransaction(); 
			}

		}

		return insertedId; 
	}
	
	public void truncate(){		
		// The clause "0 = 0" matches every row, so all rows are deleted and the table itself
		// remains.
		database.delete("table_vehicle_status", "0 = 0", null);
	}

	/**
	 * Reads the row the cursor is positioned on, so the caller must move the cursor first. Columns
	 * are found by name, and a new object is returned on every call.
	 */
	public EqpData cursorToEqpData ( Cursor cursor ) {	

		EqpData eqpData = new EqpData();


		eqpData.setId( cursor.getInt( cursor.getColumnIndex("id" ) ) );
		eqpData.setPlate( cursor.getString( cursor.getColumnIndex("vh_plate" ) ) );
		eqpData.setHourmeter( cursor.getInt( cursor.getColumnIndex("st_hourmeter" ) ) );
		eqpData.setIsGprsOn( cursor.getInt( cursor.getColumnIndex("st_gprs") ) > 0 );  
		eqpData.setIsGpsOn( cursor.getInt( cursor.getColumnIndex("st_gps") ) > 0 );
		eqpData.setIsIgnitionOn( cursor.getInt( cursor.getColumnIndex("ignition" ) ) > 0 );  
		eqpData.setIsValidData( cursor.getInt( cursor.getColumnIndex("valid_data" ) ) > 0 );  
		eqpData.setLatitude( cursor.getString( cursor.getColumnIndex("latitude") ) );
		eqpData.setLongitude( cursor.getString( cursor.getColumnIndex("longitude") ) );
		eqpData.setOdometer( cursor.getInt( cursor.getColumnIndex("odometer") ) );
		eqpData.setRpm( cursor.getInt( cursor.getColumnIndex("rpm") ) );
		eqpData.setSerial( cursor.getString( cursor.getColumnIndex("serial") ) );
		eqpData.setTemperature( cursor.getString( cursor.getColumnIndex("temperature") ) );
		eqpData.setTimestamp_evt( cursor.getLong( cursor.getColumnIndex("timestamp_evt" ) ) );  
		eqpData.setTimestamp_sys( cursor.getLong( cursor.getColumnIndex("timestamp_sys" ) ) );		
		eqpData.setVelocity( cursor.getInt( cursor.getColumnIndex("velocity") ) );
		eqpData.setVoltage( cursor.getString( cursor.getColumnIndex("voltage") ) );
		
		return eqpData;

	}
	
}
