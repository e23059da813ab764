/*
 * Opens the app's SQLite database db.sqlite, creating three tables when the database is first
 * made, and reads saved line pairs from a user_line table. Each orderList call opens its own
 * readable connection and closes it, with the cursor, before returning.
 */
package com.veltadex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.veltadex.pojo.UserLine;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	
	public static String dbpath="/data/data/com.veltadex/databases/";
	public static String dbname="db.sqlite";
	public static int version=1;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	public DBHelper(Context context) {
		// Uses the fixed database name and version fields.
		super(context, dbname, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets these statements run without error against a database that already
		// has the tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS citys(id integer primary key autoincrement,provinceId int(10),name varchar(64),code varchar(32))"); 
		db.execSQL("CREATE TABLE IF NOT EXISTS line(id integer primary key autoincrement,mileage int(10),name varchar(32),lineNo varchar(10),type int(10),city varchar(32))"); 
	}
	
	
	//查出所有用户线路，出错时返回已读到的部分
	public List<UserLine> orderList()
	{
		// Stays null unless at least one row is read, so an empty table or a failure before the
		// first row returns null, not an empty list.
		List<UserLine> l=null;
	    SQLiteDatabase db=null;
	    Cursor c= null;
		try
		{
			 db = this.getReadableDatabase();
			 String sql="SELECT lineId,mainId FROM user_line ";
			   c= db.rawQuery(sql, null);
			while (c.moveToNext()) {
				if(l==null)
				{
					l=new ArrayList<UserLine>();
				}
				// Column 0 is lineId and column 1 is mainId, matching the SELECT order.
				UserLine userLine=new UserLine(c.getInt(0), c.getInt(1),null);
				l.add(userLine);
			}
		}catch(Exception ex)
		{
			Log.w("DB", "not find table user_line");
		}
		finally{
			// The cursor is closed before the database it reads from.
			if (c != null)
				c.close();
			c = null;
			if (db != null)
				db.close();
			db = null;
		}
		return l;
	}
	

	/**
	 * Empty, so raising the version runs no schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
