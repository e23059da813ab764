/*
 * Stores the user's chosen lines in user_line and reads them back, either as UserLine objects or
 * as maps of line details looked up in line. It can also mark all of a line's provinces active or
 * remove a saved line. Each method opens and closes its own database from the DBHelper.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.pojo.UserLine;
import com.veltadex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {
	private DBHelper dbHelper;
	public UserService(Context context){
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * Adds a row without checking for an existing one, so saving a line twice leaves two rows;
	 * checkLine can be used to test first.
	 */
	public void save(UserLine userLine){	 
		SQLiteDatabase db =  dbHelper.getWritableDatabase();
		db.beginTransaction();
	    db.execSQL("insert into user_line(lineId ,mainId,orderTime) values(?,?,?)", 
	                   new Object[]{userLine.getLineId(),userLine.getMainId(),userLine.getOrderTime()}); 
	    db.setTransactionSuccessful();
		db.endTransaction();
		if(null !=db){
			db.close();
		}
	}
	
	/**
	 * Returns how many user_line rows hold this lineId; 0 means the line is not saved.
	 */
	public int checkLine(Integer lineId){
		SQLiteDatabase db =  null;
		Cursor cursor = null;
		int num =  0;
		db = dbHelper.getReadableDatabase();
		String sql = "select count(lineId) from user_line where lineId=?";		
		cursor = db.rawQuery(sql, new String[]{String.valueOf(lineId)});
		while(cursor.moveToNext()){
			num = cursor.getInt(0);
			break;
		}
		if(null != cursor){
			cursor.close();
		}
		if(null !=db){
			db.close();
		}
		return num;
	}
	
	public int hasLine(){
		SQLiteDatabase db =  null;
		Cursor cursor = null;
		int num = 0;
		db = dbHelper.getReadableDatabase();
		// count returns a single row, so limit 1 changes nothing; the result is the total row
		// count, e.g. 3 saved lines give 3.
		String sql = "select count(lineId) from user_line limit 1";		
		cursor = db.rawQuery(sql,null);
		while(cursor.moveToNext()){
			num = cursor.getInt(0);
			break;
		}
		if(null != cursor){
			cursor.close();
		}
		if(null !=db){
			db.close();
		}
		return num;
	}	
	public List<UserLine> list(){
		SQLiteDatabase db =  null;
		Cursor cursor = null;
		List<UserLine> listItem = new ArrayList<UserLine>();
		db = dbHelper.getReadableDatabase();
		String sql = "select lineId,mainId,orderTime from user_line";		
		cursor = db.rawQuery(sql,null);
		while(cursor.moveToNext()){
			listItem.add(new UserLine(cursor.getInt(0),cursor.getInt(1),cursor.getString(2)));
		}
		if(null != cursor){
			cursor.close();
		}
		if(null !=db){
			db.close();
		}
		return listItem;
	}
	
	/**
	 * Returns null, not an empty list, when nothing is saved. An entry is null when its lineId has
	 * no row in line.
	 */
	public List<Map<String,Object>> listMap(){
		List<UserLine> userLines = list();
		List<Map<String,Object>> favData = null;
		if(null !=userLines && userLines.size() >0){	
			favData = new ArrayList<Map<String,Object>>();
			   for(UserLine ul:userLines){
				   favData.add(findMap(ul.getLineId()));
			   }
		}
		return  favData;
	}
	
	/**
	 * Returns null when no line row has this id. Column 6 is skipped, so the map has no allCitys
	 * entry.
	 */
	public Map<String,Object> findMap(Integer id) {
		SQLiteDatabase db =  null;
		Cursor cursor = null;
		Map<String,Object> map = null;
		db = dbHelper.getReadableDatabase();		
		// select * is read by position, so line must hold the columns in the order id, mileage,
		// name, lineNo, type, city, allCitys, parentId.
		String sql = "select * from line where id=?";		
		cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		if(cursor.moveToNext()){
			   map = new HashMap<String,Object>();
			   map.put("id", cursor.getInt(0));
			   map.put("mileage", cursor.getInt(1));
			   map.put("name", cursor.getString(2));
			   map.put("lineNo", cursor.getString(3));
			   map.put("type", cursor.getInt(4));
			   map.put("city", cursor.getString(5));
			   map.put("parentId", cursor.getInt(7));
		}
		if(null !=cursor){
			cursor.close();
		}
		if(null !=db){
			db.close();
		}
		return map;
	}	
	
	/**
	 * Sets status to 1 for every province of the line in one transaction.
	 */
	public void updateOrderProvince(int lineId){
		SQLiteDatabase db =  null;
		db = dbHelper.getReadableDatabase();
		db.beginTransaction();
		db.execSQL("update line_province set status=1 WHERE lineId = ?", new String[] { String.valueOf(lineId) });
		db.setTransactionSuccessful();
		db.endTransaction();
		if(null != db){
			db.close();
		}
	}
	
	/**
	 * Removes every user_line row for the line, including duplicates, without a transaction.
	 */
	public void deleteUserLine(int lineId){
		SQLiteDatabase db =  dbHelper.getWritableDatabase();
		db.execSQL("delete from user_line WHERE lineId=?", 
				new Object[]{lineId});
		if(null !=db){
			db.close();
		}
	}	
}
