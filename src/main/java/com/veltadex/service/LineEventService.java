/*
 * Keeps traffic events for each line in the local SQLite table line_events and refreshes that
 * table from a remote JSON feed. Writes go through save, which inserts one row inside a
 * transaction. Reads add optional level and reason filters and turn rows into maps, LineEvent
 * objects or map overlay items. The load methods query first. When nothing is found, they call
 * updateLineEvent to fetch events, keep only ids not yet stored for the line, save them and query
 * again. Each method opens its own database from the shared DBHelper and closes it before
 * returning.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltadex.pojo.LineEvent;
import com.veltadex.utils.Constant;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LineEventService {
	/**
	 * Created once per service and reused; callers never hold a database across calls.
	 */
	private DBHelper dbHelper;

	public LineEventService(Context context){
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * Writes every column as set on the object, including updateTime and referer. Any exception is
	 * caught and ignored. If the insert throws, setTransactionSuccessful is skipped, so
	 * endTransaction rolls the row back.
	 */
	public synchronized  void save(LineEvent le){
		SQLiteDatabase db =null;
		try{
			db= dbHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				db.execSQL("insert into line_events(id,provinceId,lineId,pubTime," +
						"sections,trafficTip,expectedRecoveryTime,blockedTime,blockSections,exceptionReason," +
						"level,updateTime,latitude,longitude,referer) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{le.getId(),le.getProvinceId(),le.getLineId(),le.getPubTime(),
						le.getSections(),le.getTrafficTip(),le.getExpectedRecoveryTime(),le.getBlockedTime(),
						le.getBlockSections(),le.getExceptionReason(),le.getLevel(),le.getUpdateTime(),
						le.getLatitude(),le.getLongitude(),le.getReferer()});
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}catch(Exception e){
			
		}finally{
			if(db!=null)
				db.close();
		}
	}
	
	/**
	 * Latitude and longitude come from the keys "x" and "y" and referer from "source". updateTime
	 * is always the current Date, never a value from the map. A null map returns before the
	 * database is opened.
	 */
	public synchronized  void save(Map<String,Object> data){
		if(data==null) return;
		SQLiteDatabase db =null;
		try{
			db= dbHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				db.execSQL("insert into line_events(id,provinceId,lineId,pubTime," +
						"sections,trafficTip,expectedRecoveryTime,blockedTime,blockSections,exceptionReason," +
						"level,updateTime,latitude,longitude,referer) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{data.get("id"),data.get("provinceId"),data.get("lineId"),data.get("pubTime"),
						data.get("sections"),data.get("trafficTip"),data.get("expectedRecoveryTime"),data.get("blockedTime"),
						data.get("blockSections"),data.get("exceptionReason"),data.get("level"),new Date(),
						data.get("x"),data.get("y"),data.get("source")});
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}catch(Exception e){
			
		}finally{
			if(db!=null)
				db.close();
		}
	}
	
	/**
	 * The select's column order must match the LineEvent constructor arguments; referer and the
	 * coordinates are set afterwards. Returns null when no row matches or any exception occurs.
	 */
	public LineEvent find(Integer id) {
		LineEvent le = null;
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try{
			db= dbHelper.getReadableDatabase();
			String sql = "select id,sections,level,trafficTip,blockedTime,blockSections,exceptionReason," +
					"pubTime,provinceId,expectedRecoveryTime,lineId,updateTime," +
					"referer,latitude,longitude from line_events where id=? ";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
			if(cursor.moveToNext()){
				le = new LineEvent(cursor.getInt(0),cursor.getString(1),
						cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9),
						cursor.getInt(10), cursor.getString(11));
				le.setReferer(cursor.getString(12));
				le.setLatitude(cursor.getDouble(13));
				le.setLongitude(cursor.getDouble(14));
			}
		}catch(Exception e){
			
		}finally{
			if(cursor!=null)
				cursor.close();
			if(db!=null)
				db.close();
		}
		return le;
	}
	
	/**
	 * Returns true only when no row has both this id and this lineId, which marks the event as
	 * new. An exception yields false, so the caller treats the event as already stored and skips
	 * it.
	 */
	public synchronized boolean checkId(Integer id,Integer lineId) {
		boolean result = true;
		
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try{
			db= dbHelper.getReadableDatabase();
			String sql = "select count(id) from line_events where id=? and lineId=? ";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(id),String.valueOf(lineId)});
			if(cursor.moveToNext()&&cursor.getInt(0)>0){
				result = false;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}finally{
			if(cursor!=null)
				cursor.close();
			if(db!=null)
				db.close();
		}
		return result;
	}
	
	/**
	 * Type 1 picks the row with the latest pubTime for the line and any other type the earliest.
	 * Unlike find, it does not load referer or the coordinates.
	 */
	public synchronized LineEvent findLineEventByType(Integer lineId, int type) {
		LineEvent le = null;
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try{
			db= dbHelper.getReadableDatabase();
			String sql = "select id,sections,level,trafficTip,blockedTime,blockSections,exceptionReason," +
					"pubTime,provinceId,expectedRecoveryTime,lineId,updateTime from line_events where lineId=? ";
			
			if(type==1)
				sql += "order by pubTime desc";
			else
				sql += "order by pubTime asc ";
			// The leading space joins the limit clause to the "desc" branch, which has no trailing
			// space.
			sql += " limit 1";
			
			cursor = db.rawQuery(sql, new String[]{String.valueOf(lineId)});
			if(cursor.moveToNext()){
				le = new LineEvent(cursor.getInt(0),cursor.getString(1),
						cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9),
						cursor.getInt(10), cursor.getString(11));
			}
		}catch(Exception e){
			
		}finally{
			if(cursor!=null)
				cursor.close();
			if(db!=null)
				db.close();
		}
		return le;
	}

	/**
	 * Pages events newest first: order is the row offset and size the page length, so order 20 and
	 * size 10 return rows 21 to 30. When line is true, only events whose province is listed with
	 * status 1 for this line in line_province are returned.
	 */
	public LinkedList<Map<String,Object>> listLineEvent(Integer lineId, int eventLevel, boolean line,
			String exceptionReason, int order, int size) {
		LinkedList<Map<String,Object>> list = new LinkedList<Map<String,Object>>();
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try{
			db= dbHelper.getReadableDatabase();
			String sql = "select le.id,le.level,le.sections,le.exceptionReason,le.pubTime from line_events le " +
					"where le.lineId="+lineId;
			if(line)
				sql = "select le.id,le.level,le.sections,le.exceptionReason,le.pubTime from line_events le " +
						"WHERE le.provinceId in(select provinceId from line_province where lineId="+lineId+" and status=1) " +
								"and le.lineId ="+lineId;
			
			// Level 0 means no level filter. Otherwise levels 1 and 3 are swapped before querying:
			// a caller's 3 becomes level=1 and 2 stays 2.
			if(eventLevel!=0){
				// levels 1 and 3 are swapped between the caller and the stored value
				if(eventLevel==3){
					eventLevel=1;
				}else if(eventLevel==1){
					eventLevel=3;
				}
				sql+=" and le.level="+eventLevel;
			}
			String[] args = null;
			// A null, empty or fixed literal reason adds no reason filter and leaves args null, so
			// rawQuery runs with no bindings.
			if(exceptionReason!=null&&!"".equals(exceptionReason)){
				if(!"事故类型".equals(exceptionReason)){
					sql+=" and le.exceptionReason=?";
					args = new String[]{exceptionReason};
				}
			}
			sql+=" order by le.pubTime desc limit "+order+","+size;
			
			cursor = db.rawQuery(sql, args);
			while(cursor.moveToNext()){
				Map<String,Object> data = new HashMap<String,Object>();
				data.put("id", cursor.getInt(0));
				data.put("level", cursor.getInt(1));
				data.put("sections", cursor.getString(2));
				data.put("exceptionReason", cursor.getString(3));
				data.put("pubTime", cursor.getString(4));
				list.add(data);
			}
		}catch(Exception e){
		}finally{
			if(cursor!=null)
				cursor.close();
			if(db!=null)
				db.close();
		}
		return list;
	}

	/**
	 * Returns the overlay items and the data maps as two lists in the same order, built from the
	 * 20 newest events. Rows with either coordinate equal to 0 are skipped. Exceptions are not
	 * caught here, and the database is opened outside any try block.
	 */
	public synchronized Object[] findOverlayItem(int lineId, String exceptionReason, int level) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<OverlayItem> overlayList = new ArrayList<OverlayItem>();
		SQLiteDatabase db =dbHelper.getReadableDatabase();
		String sql = "select pubTime,latitude,longitude,blockSections,level,exceptionReason,id from " +
				"line_events where lineId="+lineId;
		String[] args = null;
		if(exceptionReason!=null && !"事故类型".equals(exceptionReason)){
			sql+=" and exceptionReason=?";
			args = new String[]{exceptionReason};
		}
		// levels 1 and 3 are swapped between the caller and the stored value, as in listLineEvent
		if(level!=0)
			sql+=" and level="+(level==3?1:level==1?3:level);

	    sql+=" order by pubTime desc limit 0,20";
		Cursor cursor = db.rawQuery(sql, args);
		while(cursor.moveToNext()){
			if(cursor.getDouble(1)==0||cursor.getDouble(2)==0)continue;
			Map<String,Object> data = new HashMap<String,Object>();
			int eventLevel = cursor.getInt(4);
			String title = cursor.getString(5);
			// The icon name defaults to me_1_1. It becomes me_<level>_<value> only when the reason
			// has an entry in Constant.getEMap(): level 2 with a mapped value of 5 gives me_2_5.
			String img = "me_1_1";
			if(title!=null && eventLevel!=0){
				String s = Constant.getEMap().get(title);
				if(s!=null)
					img = "me_"+eventLevel+"_"+s;
			}
			// Degrees are scaled by 1e6 and truncated to int for GeoPoint, so 31.2345678 becomes
			// 31234567.
			OverlayItem overlayItem = new OverlayItem(new GeoPoint((int)(cursor.getDouble(1)*1e6), 
					(int)(cursor.getDouble(2)*1e6)), cursor.getString(3), img);
			
			data.put("img", img);
			data.put("title", cursor.getString(5));
			data.put("pubTime", cursor.getString(0));
			data.put("id", cursor.getInt(6));
				
			overlayList.add(overlayItem);
			list.add(data);
		}
		
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return new Object[]{overlayList,list};
	}
	
	/**
	 * The level is used as given, with no 1/3 swap. Rows without coordinates are kept but get no
	 * img entry. The result array holds only the data list.
	 */
	private Object[] findOverlayListNoMap(int lineId, String exceptionReason, int level) {
		List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
		SQLiteDatabase db =dbHelper.getReadableDatabase();
		String sql = "select pubTime,latitude,longitude,blockSections,level,exceptionReason,id,sections from " +
				"line_events where lineId="+lineId;
		String[] args = null;
		if(exceptionReason!=null && !"事故类型".equals(exceptionReason)){
			sql+=" and exceptionReason=?";
			args = new String[]{exceptionReason};
		}
		if(level!=0)
			sql+=" and level="+level;

		sql+=" order by pubTime desc limit 0,20";
		Cursor cursor = db.rawQuery(sql, args);
		while(cursor.moveToNext()){
			Map<String,Object> data = new HashMap<String,Object>();
			// The title is blockSections, falling back to exceptionReason only when blockSections
			// is exactly empty. A null blockSections leaves the title null.
			data.put("title", "".equals(cursor.getString(3)) ? cursor.getString(5) : cursor.getString(3));
			data.put("id", cursor.getInt(6));
			data.put("level", cursor.getInt(4));
			data.put("sections", cursor.getString(7));
			data.put("exceptionReason", cursor.getString(5));
			data.put("pubTime", cursor.getString(0));
			if(cursor.getDouble(1)!=0&&cursor.getDouble(2)!=0){
				int eventLevel = cursor.getInt(4);
				String title = cursor.getString(5);
				String img = "me_1_1";
				if(title!=null && eventLevel!=0){
					String s = Constant.getEMap().get(title);
					if(s!=null)
						img = "me_"+eventLevel+"_"+s;
				}
				data.put("img", img);
			}
			dataList.add(data);
		}
		
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return new Object[]{dataList};
	}
	
	/**
	 * Only rows with both coordinates nonzero go into either list. Each map is inserted at its
	 * overlay item's index, so front insertion keeps the two lists in matching order.
	 */
	private Object[] findOverlayList(double latitude,double longitude,int lineId, String exceptionReason, int level) {
		List<OverlayItem> overlayList = new ArrayList<OverlayItem>();
		List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
		SQLiteDatabase db =dbHelper.getReadableDatabase();
		String sql = "select pubTime,latitude,longitude,blockSections,level,exceptionReason,id,sections from " +
				"line_events where lineId="+lineId;
		List<String> args = new ArrayList<String>();
		if(exceptionReason!=null && !"事故类型".equals(exceptionReason)){
			sql+=" and exceptionReason=?";
			args.add(exceptionReason);
		}
		if(level!=0)
			sql+=" and level="+level;

		// Keeps only events with pubTime after Util.getYesterdayTime(); the value is bound as a
		// string like the other arguments.
		sql+=" and pubTime > ?";
		args.add(String.valueOf(Util.getYesterdayTime()));
		sql+=" order by pubTime desc limit 0,20";
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		// Distances are in km. An event goes to the front only if it is nearer than 1000 km and
		// nearer than every earlier front insert; otherwise it is appended. Distances 8, 5, 9 give
		// the order 5, 8, 9, but the list is not fully sorted.
		double cmpMax =1000;
		while(cursor.moveToNext()){
			Map<String,Object> data = new HashMap<String,Object>();
			data.put("title", "".equals(cursor.getString(3)) ? cursor.getString(5) : cursor.getString(3));
			data.put("id", cursor.getInt(6));
			data.put("level", cursor.getInt(4));
			data.put("sections", cursor.getString(7));
			data.put("exceptionReason", cursor.getString(5));
			data.put("pubTime", cursor.getString(0));
			if(cursor.getDouble(1)!=0&&cursor.getDouble(2)!=0){
				int eventLevel = cursor.getInt(4);
				String title = cursor.getString(5);
				String img = "me_1_1";
				if(title!=null && eventLevel!=0){
					String s = Constant.getEMap().get(title);
					if(s!=null)
						img = "me_"+eventLevel+"_"+s;
				}
				data.put("img", img);
	 			
	 			OverlayItem overlayItem = new OverlayItem(new GeoPoint((int)(cursor.getDouble(1)*1e6), 
						(int)(cursor.getDouble(2)*1e6)), null, null);
	 			// When the reference position has a zero coordinate, no distance is computed and
	 			// events keep query order.
	 			if(latitude!=0&&longitude!=0){
	 				// distance in km; a closer event than any before goes to the front
		 			double dis = Constant.gps2m(cursor.getDouble(1), cursor.getDouble(2),
		 					latitude, longitude)/1000d;
		 			if(dis<cmpMax){
		 				cmpMax = dis;
		 				overlayList.add(0, overlayItem);
		 			}else{
		 				overlayList.add(overlayItem);
		 			}
	 			}else{
	 				overlayList.add(overlayItem);
	 			}
				// indexOf finds where the item landed: 0 after a front insert, or the end after an
				// append. The map goes in at the same index, so both lists stay aligned.
				dataList.add(overlayList.indexOf(overlayItem),data);
			}
		}
		
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return new Object[]{overlayList,dataList};
	}
	
	/**
	 * If the first query returns no rows, it fetches with update type 3, saves the new events and
	 * queries once more. A second empty result is returned as is.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object[] loadOverlayListNoMap(int lineId, int parentId, int lineType,
			int level) {
		Object[] rs = findOverlayListNoMap(lineId,null,level);
		List<Map<String,Object>> dataList = (List<Map<String, Object>>) rs[0];
		if(dataList == null||dataList.size()<=0){
			updateLineEvent(lineId,parentId,lineType,3,true);
			rs = findOverlayListNoMap(lineId,null,level);
		}
		return rs;
	}
	
	/**
	 * The retry checks the overlay list, not the data list. Because of the one-day pubTime filter,
	 * stored events older than that still count as empty. The fetch uses update type 1, which
	 * sends a startTime.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object[] loadOverlayList(double latitude,double longitude,int lineId,
			int parentId, int lineType, int level) {
		Object[] rs = findOverlayList(latitude,longitude,lineId,null,level);
		List<OverlayItem> list = (List<OverlayItem>) rs[0];
		if(list==null||list.size()<=0){
			updateLineEvent(lineId,parentId,lineType,1,true);
			rs = findOverlayList(latitude,longitude,lineId,null,level);
		}
		return rs;
	}
	
	/**
	 * Order 0 returns the smallest id among events published after pubTime; any other order
	 * returns the largest id among events published before it. Returns 0 when nothing matches or
	 * an exception occurs.
	 */
	public Integer findOrderEventId(Integer lineId, String pubTime, boolean line,int order) {
		Integer data = 0;
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try{
			db= dbHelper.getReadableDatabase();
			String sql = "select id from line_events where lineId="+lineId;
			if(line)
				sql += " and provinceId in(select provinceId from line_province where lineId="+lineId+" and status=1)";
			
			if(order==0)
				sql += " and pubTime>? order by id asc limit 1 ";
			else
				sql += " and pubTime<? order by id desc limit 1 ";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(pubTime)});
			while(cursor.moveToNext()){
				data = cursor.getInt(0);
			}
			return data;
		}catch(Exception e){
			return data;
		}finally{
			if(cursor!=null)
				cursor.close();
			if(db!=null)
				db.close();
		}
	}
	
	/**
	 * Fetches remote events and keeps only those that checkId reports as new for this line. Each
	 * kept event gets this lineId and the current time, formatted by Constant.sim, before the
	 * optional save. Returns null when the fetch fails or is empty, and an empty list when every
	 * fetched event was already stored.
	 */
	public List<LineEvent> updateLineEvent(int lineId, int parentId,
			int lineType, int updateType, boolean save) {
		try {
			List<LineEvent> list = null;
			List<LineEvent> events = updateLineEvent(lineId, parentId,
					lineType, updateType);
			if (events != null && events.size() > 0) {
				if (list == null) {
					list = new ArrayList<LineEvent>();
				}
				for (LineEvent event : events) {
					boolean isNew = checkId(event.getId(), lineId);
					if (isNew) {
						event.setLineId(lineId);
						event.setUpdateTime(Constant.sim.format(new Date()));
						if (save)
							save(event);
						list.add(event);
					}
				}
				return list;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * When lineType is not 1 and parentId is nonzero, both ids are sent; otherwise only lineId is.
	 * Types 3 and 4 add a type parameter. Types 1 and 4 add a startTime, taken from the latest
	 * stored pubTime or a fixed default when the line has none. Network and JSON errors reach the
	 * caller.
	 */
	public List<LineEvent> updateLineEvent(int lineId,int parentId,int lineType,int updateType) throws Exception{
		LineEvent event = findLineEventByType(lineId,1);
		
		String url = "http://api.traffic.example/i/newEventList?";
		if(lineType!=1)
			if(parentId!=0)
				url+="lineId1="+parentId+"&lineId2="+lineId;
			else
				url+="lineId1="+lineId;
		else
			url+="lineId1="+lineId;
		if(updateType==3)
			url+="&type=3";
		
		if(updateType==4){
			url+="&type=4";
			String pubTime = "2011-01-01";
			if(event!=null)
				pubTime = event.getPubTime().toString();
			
			// The time is URL-encoded as UTF-8 so any reserved characters in it are escaped in the
			// query string.
			url+="&startTime="+URLEncoder.encode(pubTime,"UTF-8");
		}
		else if(updateType==1){
			String pubTime = "2011-01-01";
			if(event!=null)
				pubTime = event.getPubTime().toString();
			
			url+="&startTime="+URLEncoder.encode(pubTime,"UTF-8");
		}
		
		Log.d("TEST", url);
		
		// The JSON list of maps is converted to LineEvent objects; ids come from the feed and are
		// later checked against the table.
		List<Map<String, Object>> data = JacksonUtil.readJson2List(url);	
		return JacksonUtil.json2LineEvent(data);
	}
	
	/**
	 * Removes every stored event for the line outside any transaction. Exceptions are not caught
	 * here.
	 */
	public void deleteLineEventByLineId(int lineId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from line_events WHERE lineId=?",new Object[]{lineId});
		if(db!=null)
			db.close();
	}

}
