/*
 * Keeps one process-wide handle to the download.db SQLite database and routes table operations by
 * TableType. init opens the database once and builds the download table object; quit closes it so
 * a later init reopens it. Each static helper looks up the table object for a type and forwards
 * the call. createTable and dropTable skip a type with no object, while the other helpers call it
 * directly.
 */
package com.cyveno.client.market.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyveno.client.market.util.LogUtil;

public class DBManager {
	private static final String DB_NAME="download.db";
	/**
	 * A database file at a lower version is passed through onUpgrade when open first asks for a
	 * writable handle.
	 */
	private static final int VERSION=3;
	
	private static DBManager sInstance;	
	private Context context;
	private static SQLiteDatabase db;
	private DBHelper dbHelper;
	
	private static BaseTable tableDownload;
	private static BaseTable tableLogin;
	
	public enum TableType{
		DOWNLOAD_TABLE,
		LOGIN_TABLE
	};
	
	public DBManager(Context context){
		this.context=context;
	}

	public class DBHelper extends SQLiteOpenHelper{
		public DBHelper(Context ctx) {
			super(ctx, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase arg0) {
		
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//升级时删除旧表，表在打开时重新创建
			db.execSQL("drop table if exists login_tbl");
			db.execSQL("drop table if exists download_tbl");
		}
	}
	
	private void open(Context context){
		dbHelper = new DBHelper(context);
		// Creates the file or runs onUpgrade as needed; TableDownload is then built on this
		// handle.
		db = dbHelper.getWritableDatabase();
		
		tableDownload = new TableDownload(db);
	}
	
	private void close(){
		if(dbHelper!=null){
			dbHelper.close();
			dbHelper=null;
		}
		if(db!=null){
			db.close();
			db=null;
		}
	}
	
	/**
	 * Only the first call after start or quit opens the database; later contexts are ignored. The
	 * static helpers below need init to have run first.
	 */
	public static void init(Context context){
		if(sInstance==null){
			sInstance=new DBManager(context);
			sInstance.open(context);
		}
	}
	public static void quit(){
		if(sInstance!=null){
			sInstance.close();
			//下次init重新打开数据库
			sInstance=null;
		}
	}
	
	public static BaseTable getTableInstance(TableType tt){
		BaseTable bt=null;
		
		if(tt==TableType.DOWNLOAD_TABLE){
			bt=tableDownload;
		}else if(tt==TableType.LOGIN_TABLE){
			bt=tableLogin;
		}else{
			LogUtil.i("注意  数据库传入参数有误");
		}
		return bt;
	}
	
	/**
	 * 创建表
	 * @return
	 */
	public static boolean createAllTable(){
		createTable(TableType.DOWNLOAD_TABLE);
		createTable(TableType.LOGIN_TABLE);
		return false;
	}
	
	public static void createTable(TableType tt){
		BaseTable bt=getTableInstance(tt);
		//登录表没有实例时跳过
		if(bt!=null){
			bt.create();
		}
	}
	
	public static boolean dropAllTable(){
		dropTable(TableType.DOWNLOAD_TABLE);
		dropTable(TableType.LOGIN_TABLE);
		return false;
	}
	public static void dropTable(TableType tt){
		BaseTable bt=getTableInstance(tt);
		if(bt!=null){
			bt.drop();
		}
	}
	
	public static boolean insert(TableType tt, Object obj) {
		BaseTable bt = getTableInstance(tt);
		// This helper and the ones below use the table object without a null check, so they need
		// init to have run and a type that has an object.
		return bt.insert(obj);
	}
	
	public static boolean update(TableType tt, Object obj) {
		BaseTable bt = getTableInstance(tt);
		return bt.update(obj);
	}
	
	public static int remove(TableType tt, Object obj) {
		BaseTable bt = getTableInstance(tt);
		return bt.remove(obj);
	}
	
	public static int removeAllData(TableType tt) {
		BaseTable bt = getTableInstance(tt);
		return bt.removeAllData();
	}
	
	public static Cursor getAllData(TableType tt) {
		BaseTable bt = getTableInstance(tt);
		return bt.getAllData();
	}

}
