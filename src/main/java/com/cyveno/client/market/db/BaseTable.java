/*
 * Base for one SQLite table: it holds the database handle passed in by its creator, and subclasses
 * supply table creation, row writes and deletes, a full-table cursor and dropping.
 */
package com.cyveno.client.market.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTable {
	
	protected SQLiteDatabase db;
	
	public BaseTable(SQLiteDatabase db){
		this.db = db;
	}
	
	public abstract void create();
	
	public abstract boolean insert(Object obj);
	
	public abstract boolean update(Object obj);
	
	public abstract int remove(Object obj);
	
	public abstract int removeAllData();
	
	public abstract Cursor getAllData();
	
	public abstract void drop();
	
}
