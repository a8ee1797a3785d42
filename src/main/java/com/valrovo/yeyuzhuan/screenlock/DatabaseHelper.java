/*
 * Manages one table, wallpaperDB, in BGdata.db, with an integer id key and nine columns declared
 * without types. The constructors differ. The single-context one opens a writable database at
 * once, which creates the table on first use, while the others leave db null. Each data method
 * gets its own database handle from the helper, so it does not depend on the db field.
 */
package com.valrovo.yeyuzhuan.screenlock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "BGdata.db";
	public static final int DB_VERSION = 1;
	public final String DB_TABLE = "wallpaperDB";
	
	public final String KEY_ID = "id";
	public final String KEY_BIAOSHI = "wallpaperID";//下载了的图片的标示
	public final String KEY_IMAGES = "imagePATH";//图片的下载路径
	public final String KEY_JINBI = "taskcoin";//任务所得的金币
	public final String KEY_TEXT_NAME = "activityname";//底边显示的任务的名字
	public final String KEY_TEXT_ID = "taskid";//底边显示任务的id,用来跳转到下载页面
	public final String KEY_YINGYONG_MC = "softname";//从推荐页面获取的应用名称
	public final String KEY_YINGYONG_DX = "softsize";//从推荐页面获取的应用大小
	public final String KEY_YINGYONG_TP = "softicon";//从推荐页面获取的应用图片的路径
	public final String KEY_FENXIANG_YEMIAN = "softdetail";//分享页面跳转地址

	public Context context;
	public DatabaseHelper mDatabaseHelper;
	public SQLiteDatabase db;

	public DatabaseHelper(Context cxt) {// 主要用于获取Helper类对象和打开数据库
		super(cxt, DB_NAME, null, DB_VERSION);
		db = this.getWritableDatabase();
	}
	
	public DatabaseHelper(Context cxt,int version) {// 获取Helper类对象，不打开数据库
		super(cxt, DB_NAME, null, version);
	}
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}


	


	public void onCreate(SQLiteDatabase db) {
		// Columns without a declared type accept any value, so strings and ints from insertData
		// and update are stored as given.
		String strSql = "CREATE TABLE "
				+ DB_TABLE
				+ "("
				+ KEY_ID
				+ " INTEGER PRIMARY KEY NOT NULL,"
				+ KEY_BIAOSHI+","
				+ KEY_IMAGES+","
				+ KEY_JINBI+","
				+ KEY_TEXT_NAME+","
				+ KEY_TEXT_ID+","
				+ KEY_YINGYONG_MC+","
				+ KEY_YINGYONG_DX+","
				+ KEY_YINGYONG_TP+","
				+ KEY_FENXIANG_YEMIAN
				+ ")";
		db.execSQL(strSql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so every stored row is lost.
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
		this.onCreate(db);// 调用创建
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void close() {
		if (db != null) {// 带version的构造方法不打开数据库
			db.close();
		}
		super.close();
	}

	/**
	 * Fills all nine data columns; id is left out, so SQLite assigns it.
	 */
	public long insertData(String biaoshi, String images, String jinbi,
			String text_name, String text_id, String yingyong_mc,
			String yingyong_dx, String yingyong_tp, String fenxiang_yemian) {
		SQLiteDatabase db = this.getWritableDatabase();// getWritableDatabase得到的是个可读可写的操作实例，getReadableDatabase得到的是一个只读的实例
		ContentValues value = new ContentValues();
		value.put(KEY_BIAOSHI, biaoshi);
		value.put(KEY_IMAGES, images);
		value.put(KEY_JINBI, jinbi);
		value.put(KEY_TEXT_NAME, text_name);
		value.put(KEY_TEXT_ID, text_id);
		value.put(KEY_YINGYONG_MC, yingyong_mc);
		value.put(KEY_YINGYONG_DX, yingyong_dx);
		value.put(KEY_YINGYONG_TP, yingyong_tp);
		value.put(KEY_FENXIANG_YEMIAN, fenxiang_yemian);
		long id = db.insert(DB_TABLE, null, value);

		return id; // 错误时返回-1
	}

	/**
	 * Returns every row with all columns; the caller owns the cursor and must close it.
	 */
	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE, null, null, null, null, null, null); // 参数一：表名，参数二：SQL
																				// select语句的项目，参数三和后面参数可参考sql语法
		return cursor;
	}

	/**
	 * Deletes at most one row because id is the primary key; an unknown id deletes nothing.
	 */
	public void delete(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = KEY_ID + " = ?";
		String[] whereValue = { Integer.toString(id) };

		db.delete(DB_TABLE, where, whereValue);
	}

	/**
	 * Matches the row whose id equals biaoshi and writes that same value into the wallpaperID
	 * column; only five columns change, and the app and share columns keep their values.
	 */
	public void update(int biaoshi, String images, int jinbi, String text_name,
			int text_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = KEY_ID + " = ?";
		String[] whereValue = { Integer.toString(biaoshi) };

		ContentValues cv = new ContentValues();
		cv.put(KEY_BIAOSHI, biaoshi);
		cv.put(KEY_IMAGES, images);
		cv.put(KEY_JINBI, jinbi);
		cv.put(KEY_TEXT_NAME, text_name);
		cv.put(KEY_TEXT_ID, text_id);

		db.update(DB_TABLE, cv, where, whereValue);
	}
}
