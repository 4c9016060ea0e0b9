/*
 * Stores one launch counter in the SQLite database sketch_collections, table my_count. Each method
 * opens its own helper and database and closes both before returning, so calls share no
 * connection. checkDataExist returns -1 for an empty table and otherwise the largest count.
 * insertData adds a row with 0, and updateData writes its argument plus one.
 */
package com.elvavel.sketchmet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InternalDBAdapter {

	private final Context context;

	public InternalDBAdapter(Context _context) {
		this.context = _context;
	}

	public int checkDataExist() {
		int i = -1;
		DatabaseHelper dataBaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		// Sorting by count descending puts the largest count in the first row.
		Cursor c = db.query("my_count", null, null, null, null, null,
				"count desc");
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			i = c.getInt(c.getColumnIndex("count"));
		}
		if (c != null)
			c.close();
		db.close();
		dataBaseHelper.close();
		return i;
	}

	public void insertData() {
		DatabaseHelper dataBaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("count", 0);
		// Because count is unique, a second row with 0 breaks the constraint.
		// SQLiteDatabase.insert then returns -1 rather than throwing.
		db.insert("my_count", null, cv);
		db.close();
		dataBaseHelper.close();
	}

	public void updateData(int _count) {
		DatabaseHelper dataBaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("count", _count + 1);
		// A null where clause updates every row in the table.
		db.update("my_count", cv, null, null);
		db.close();
		dataBaseHelper.close();
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "sketch_collections", null, 1);

		}

		public void onCreate(SQLiteDatabase db) {
			String DATABASE_CREATE = "create table my_count (_id integer primary key autoincrement,count integer unique not null);";
			db.execSQL(DATABASE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising the version drops the table, which resets the counter to the -1 state.
			db.execSQL("drop table if exists my_count");
			onCreate(db);
		}

		public synchronized void close() {
			super.close();
		}
	}
}
