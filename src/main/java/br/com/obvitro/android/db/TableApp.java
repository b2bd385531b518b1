/*
 * Defines a key-value table (chave, valor) with an autoincrement id, built by
 * DatabaseHelper.onCreate.
 */
package br.com.obvitro.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TableApp {
	
	public static final String TABLE_APP = "table_app";
	public static final String id = "id";
	public static final String chave = "chave";
	public static final String valor = "valor";
	
	/**
	 * chave has no unique constraint, so the table itself allows repeated keys.
	 */
	private static final String DATABASE_CREATE = "CREATE  TABLE table_app ( " +
			"id integer primary key autoincrement, chave text, valor text );";
	
	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(TableApp.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // Any version change drops the table, discarding every stored key.
	    database.execSQL("DROP TABLE IF EXISTS table_app");
	    onCreate(database);
	}

}
