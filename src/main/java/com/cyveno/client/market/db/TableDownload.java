/*
 * Maps DownloadInfo objects to rows of download_tbl, matched by url. insert writes every field,
 * update and remove find rows by url, and the constructor creates the table if it is missing.
 * Every method holds this object's lock, so calls on the same instance run one at a time.
 */
package com.cyveno.client.market.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyveno.client.market.download.DownloadInfo;

public class TableDownload extends BaseTable{

	private final String DOWNLOAD_TBL = "download_tbl";
	private final String DOWNLOAD_TBL_URL = "url";
	private final String DOWNLOAD_TBL_FILEPATH = "filepath";
	private final String DOWNLOAD_TBL_FILENAME = "filename";
	private final String DOWNLOAD_TBL_FILELENGTH = "filelength";
	private final String DOWNLOAD_TBL_STARTDOWNLOADPOS = "startdownloadpos";
	private final String DOWNLOAD_TBL_DOWNLOADFINISHED = "downloadfinished";
	private final String DOWNLOAD_TBL_DOWNLOADSTATUS = "downloadstatus";
	
	public TableDownload(SQLiteDatabase db){
		super(db);
		create();
	}
	
	@Override
	public void create() {
		synchronized(this){
			String CREATE_DOWNLOAD_TBL_SQL = "CREATE TABLE IF NOT EXISTS download_tbl"
				+"(url TEXT,filepath TEXT,filename TEXT,filelength LONG,startdownloadpos LONG,downloadfinished BOOLEAN,downloadstatus INTEGER)";
			db.execSQL(CREATE_DOWNLOAD_TBL_SQL);
		}
	}

	@Override
	public boolean insert(Object obj) {
		synchronized(this){
			DownloadInfo di=(DownloadInfo)obj;
			
			ContentValues values=new ContentValues();
			values.put(DOWNLOAD_TBL_URL, di.downloadUrl);
			values.put(DOWNLOAD_TBL_FILENAME, di.fileName);
			values.put(DOWNLOAD_TBL_FILELENGTH, di.fileLength);
			values.put(DOWNLOAD_TBL_FILEPATH, di.filePath);
			values.put(DOWNLOAD_TBL_STARTDOWNLOADPOS, di.startDownloadPos);
			values.put(DOWNLOAD_TBL_DOWNLOADFINISHED, di.downloadFinished);
			values.put(DOWNLOAD_TBL_DOWNLOADSTATUS, di.downloadStatus);
			// SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more counts as
			// success.
			return db.insert(DOWNLOAD_TBL, "null", values)>=0;
		}
	}

	@Override
	public boolean update(Object obj) {
		synchronized(this){
			DownloadInfo di=(DownloadInfo)obj;
			
			ContentValues values=new ContentValues();
			values.put(DOWNLOAD_TBL_FILELENGTH, di.fileLength);
			values.put(DOWNLOAD_TBL_FILEPATH, di.filePath);
			values.put(DOWNLOAD_TBL_STARTDOWNLOADPOS, di.startDownloadPos);
			values.put(DOWNLOAD_TBL_DOWNLOADFINISHED, di.downloadFinished);
			values.put(DOWNLOAD_TBL_DOWNLOADSTATUS, di.downloadStatus);
			
			String [] whereArgs={di.downloadUrl};
			
			// Only progress and status columns are written, so url and filename keep their
			// inserted values; every row with this url is changed.
			return db.update(DOWNLOAD_TBL, values, DOWNLOAD_TBL_URL+"=?", whereArgs)>=0;
		}
	}

	@Override
	public int remove(Object obj) {
		synchronized(this){
			DownloadInfo di=(DownloadInfo)obj;
			String [] selectionArgs={di.downloadUrl};
			// Returns the number of rows deleted, 0 when no row has this url.
			return db.delete(DOWNLOAD_TBL, DOWNLOAD_TBL_URL+"=?", selectionArgs);
		}
	}

	@Override
	public Cursor getAllData() {
		synchronized(this){
			// Returns a cursor over all rows and columns, which the caller has to close.
			return db.query(DOWNLOAD_TBL, null, null, null, null, null, null);
		}
	}

	@Override
	public void drop() {
		synchronized(this){
			db.execSQL("drop table if exists download_tbl");
		}
	}

	@Override
	public int removeAllData() {
		synchronized(this){
			// A null where clause deletes every row; the result is how many were removed.
			return db.delete(DOWNLOAD_TBL, null, null);
		}
	}

}
