package br.com.obvitro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class TableAppAdapter {

	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	public void open(Context context) throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		database.execSQL("PRAGMA foreign_keys=ON;");
	}

	public void close() {
		dbHelper.close();
		dbHelper.exportDB();
	}
	
	public SQLiteDatabase getDatabase() {
		return this.database;
	}
	
	/**
	 * Returns the value of the first matching row. It returns null when the key is absent, the
	 * value is null, or the query throws.
	 */
	public String getValor(String chave) {
		String valor = null;
		try {
			Cursor cursor = selectChave(chave);
			if (cursor.moveToNext()) {
				valor = cursorToApp(cursor);
			}
			// Make sure to close the cursor
			cursor.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			valor = null;
		}
		return valor;
	}
	
	/**
	 * Apaga todos os registros da tabela
	 */
	public void truncate() {
		// '0 = 0' is true for every row, so all rows are removed.
		database.delete(TableApp.TABLE_APP, "0 = 0", null);
	}
	
	private String cursorToApp(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(TableApp.valor));
	}

	private Cursor selectChave(String chave) {
		// Matches the whole key in its case, with '= ?' as updateChave does.
		return database.rawQuery(" select " + TableApp.valor +
					" from " + TableApp.TABLE_APP + 
					" where " + TableApp.chave + " = ?", new String[]{ chave });
	}

	
	/**
	 * When a row with the key chave exists, even with a null value, every row whose key equals
	 * chave is updated; otherwise a new row is inserted.
	 */
	public void updateChave(String chave, String valor) {
		Cursor cursor = selectChave(chave);
		boolean vStored = cursor.moveToNext();
		cursor.close();
		if(vStored) {
			ContentValues values = new ContentValues();
			values.put(TableApp.valor, valor);
			database.update(TableApp.TABLE_APP, values, TableApp.chave + " = ?", new String[]{ chave });
		} else {
			ContentValues values = new ContentValues();
			values.put(TableApp.chave, chave);
			values.put(TableApp.valor, valor);
			database.insert(TableApp.TABLE_APP, null, values);
		}
	}
	
}
