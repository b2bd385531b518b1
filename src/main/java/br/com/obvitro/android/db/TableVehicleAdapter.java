/*
 * Reads and writes the vehicle table through its own DatabaseHelper connection, and every query
 * uses the database field that open() sets. store replaces the whole table with a given list in
 * one transaction. getVehicle and getListVehicle map rows to Vehicle objects, while
 * searchByInputText and getVehicles return cursors with the code aliased as _id, as Android's
 * CursorAdapter expects, and the caller must close those cursors.
 */
package br.com.obvitro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.galrivik.ws.rastreamento.data.Vehicle;

import java.util.LinkedList;
import java.util.List;

public class TableVehicleAdapter {
	
	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	
	public boolean isOpen() {
		return (database != null && database.isOpen());
	}
	
	/**
	 * Returns false instead of throwing when the database cannot be opened or created; the
	 * exception is only printed.
	 */
	public boolean open(Context context) {
		boolean success = false;
		try {
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
			database.execSQL("PRAGMA foreign_keys=ON;");
			success = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	
	public void close() {
		try { dbHelper.close(); } catch(Exception ex) { ex.printStackTrace(); }
	}
	
	public SQLiteDatabase getDatabase() {
		return this.database;
	}
	
	public long count() {
		long records = 0;
		Cursor cursor = database.rawQuery("select count("+ 
				TableVehicle.vehicle_code + 
				")  from " + TableVehicle.TABLE_VEHICLE, null);
		// count() always yields one row, so an empty table gives 0.
		if(cursor.moveToFirst()) {
			records = cursor.getLong(0);
		}
		cursor.close();
		return records;
	}
	
	/**
	 * Returns null when no row has the code.
	 */
	public Vehicle getVehicle(int code) {
		Vehicle vehicle = null;
		Cursor cursor = database.rawQuery(" select * " + 
					" from " + TableVehicle.TABLE_VEHICLE + 
					" where " + TableVehicle.vehicle_code + " = ? ",
					new String[]{ Integer.toString(code) });
		if(cursor.moveToNext()) {
			vehicle = cursorToVehicle(cursor);
		}
		cursor.close();
		return vehicle;
	}
	
	public List<Vehicle> getListVehicle() {
		List<Vehicle> listVehicle = new LinkedList<>();
		Cursor cursor = database.rawQuery(" select * " + 
					" from " + TableVehicle.TABLE_VEHICLE + 
					" order by " + TableVehicle.vehicle_plate + " ASC", new String[]{ });
		// cursorToVehicle always builds a new Vehicle, so every row is added, sorted by plate.
		while(cursor.moveToNext()) {
			Vehicle vehicle = cursorToVehicle(cursor);
			if(vehicle != null) {
				listVehicle.add(vehicle);
			}
		}
		cursor.close();
		return listVehicle;
	}
	
	public Cursor searchByInputText(String inputText) {
		String sql = " select " + 
					  TableVehicle.vehicle_code + " as _id" + ", " + TableVehicle.vehicle_plate +
					" from " + TableVehicle.TABLE_VEHICLE + 
					" where " + TableVehicle.vehicle_plate + " like ? COLLATE NOCASE ";
		// inputText is bound inside %…%, so it matches anywhere in the plate, ignoring ASCII case;
		// for example "ab" matches "XAB1234". A % or _ inside inputText still acts as a wildcard.
		Cursor mCursor = database.rawQuery(sql, new String[]{ "%" + inputText + "%" });
		// Leaves the cursor on its first row, or past the end when nothing matches.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}


	public Cursor getVehicles() {
		String sql = " select " + 
					  TableVehicle.vehicle_code + " as _id" + ", " + TableVehicle.vehicle_plate +
					" from " + TableVehicle.TABLE_VEHICLE +
					" order by " + TableVehicle.vehicle_plate + " ASC";
		Cursor mCursor = database.rawQuery(sql, new String[]{ });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
		
	
	/**
	 * Insere todos os veiculos, excluindo antes os existentes
	 */
	public void store(List<Vehicle> listVehicle) {
		// truncate runs inside the transaction, so an exception during the inserts skips
		// setTransactionSuccessful and rolls the delete back too.
		database.beginTransaction();
		truncate();
		try {
			for(Vehicle vehicle : listVehicle) {
				// A duplicate code does not throw: insert returns -1, which is only logged, and
				// the other rows are still committed.
				long id = insert(vehicle);
				Log.d("DEBUG", "TableVehicle.insert / id=" + id + "; cod=" + vehicle.getCode()
					);
			}
			database.setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Commits only if setTransactionSuccessful was reached.
		database.endTransaction();
	}
	
	public long insert(Vehicle vehicle) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(TableVehicle.vehicle_code, vehicle.getCode());
		contentValues.put(TableVehicle.vehicle_plate, vehicle.getPlate());
		
		// Returns the new row id, or -1 if the row was rejected.
		long id = database.insert(TableVehicle.TABLE_VEHICLE, null, contentValues);
		return id;
	}
	
	/**
	 * Apaga todos os registros da tabela
	 */
	public void truncate() {
		// The clause 0 = 0 matches every row.
		database.delete(TableVehicle.TABLE_VEHICLE, "0 = 0", null);
	}

	
	/**
	 * Looks up columns by name, so the cursor must have a vh_code column; the _id cursors from
	 * searchByInputText and getVehicles do not.
	 */
	public Vehicle cursorToVehicle(Cursor cursor) {
		Vehicle vehicle = new Vehicle();
		vehicle.setCode(cursor.getInt(cursor.getColumnIndex(TableVehicle.vehicle_code)));
		vehicle.setPlate(cursor.getString(cursor.getColumnIndex(TableVehicle.vehicle_plate)));
		return vehicle;
	}	

}
