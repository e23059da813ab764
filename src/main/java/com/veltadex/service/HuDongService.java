/*
 * Keeps a local SQLite cache of user-posted highway events and refreshes it from a remote JSON
 * API. loadOverlayList first pulls rows newer than the latest cached one for a line through
 * updateHuDong. That method uses find to pick the start time, check to skip known ids and save to
 * insert. The cache is then read back as map overlay points paired with detail maps. Other methods
 * read a user's rows page by page, and each database call opens and closes its own connection.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.activity.App;
import com.veltadex.utils.Constant;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 互动数据
 */
public class HuDongService {

	private DBHelper dbHelper;

	public HuDongService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 查看Id是否存在
	 * @param id
	 * @return
	 */
	public int check(String id) {
		// Returns how many rows share the id, so 0 means the id is not yet cached.
		int count = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(id) from hudong where id=? ";
		Cursor cursor = db.rawQuery(sql,new String[]{id});
		while(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return count;
	}
	
	/**
	 * 查找指定数据类型
	 * @param lineId 高速ID
	 * @param type 类型
	 * @return
	 */
	public List<Map<String, Object>> list(int lineId,int type) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only the 20 newest rows of the line and type are returned.
		String sql = "select id,lineId,content,store,fileName,lat,lng,createTime from hudong where lineId=? and type=? order by id desc limit 20";
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(lineId),String.valueOf(type)});
		while(cursor.moveToNext()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", cursor.getInt(0));
			map.put("lineId", cursor.getInt(1));
			map.put("content", cursor.getString(2));
			map.put("store", cursor.getInt(3));
			map.put("fileName", cursor.getString(4));
			map.put("lat", cursor.getString(5));
			map.put("lng", cursor.getString(6));
			map.put("createTime", cursor.getString(7));
			list.add(map);
		}
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return list;
	}

	/**
	 * 根据用户UUID查找互动数据
	 * @param uuid
	 * @return
	 */
	public List<Map<String, Object>> listByUser(String uuid,int type,int start,int limit) {
		List<Map<String,Object>> listItem = new ArrayList<Map<String,Object>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select id,lineId,content,store,fileName,lat,lng,createTime,address,weiboId,type,voiceTime,uv from hudong where uuid=?";
		// A type of 0 drops the filter and returns every type.
		if(type!=0)
			sql +=" and type= "+type;
		// Paging uses a fixed page of 20 from offset start: start 40 gives the 41st to 60th newest
		// rows. The limit argument does not enter the query.
		sql += " order by id desc limit "+start+","+20;
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(uuid)});
		while(cursor.moveToNext()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", cursor.getInt(0));
			map.put("lineId", cursor.getInt(1));
			map.put("content", cursor.getString(2));
			map.put("store", cursor.getInt(3));
			// The fileName column is exposed under both path and fileName.
			map.put("path", cursor.getString(4));
			map.put("lat", cursor.getString(5));
			map.put("lng", cursor.getString(6));
			map.put("createTime", cursor.getString(7));
			// Short form of createTime for list display.
			map.put("shortTime", Constant.getDateStr2(cursor.getString(7), "MM-dd HH:mm"));
			map.put("fileName", cursor.getString(4));
			map.put("address", cursor.getString(8));
			map.put("weiboId",cursor.getString(9));
			map.put("type", cursor.getInt(10));
			map.put("voiceTime", cursor.getString(11));
			map.put("uv", cursor.getString(12));
			listItem.add(map);
		}
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return listItem;
	}

	/**
	 * 根据用户所在位置获取附近的互动数据
	 * @param 纬度lat
	 * @param 经度lng
	 * @param 高速id
	 * @param 互动类型id
	 * @param 
	 * @return
	 */
	private Object[] findOverlayList(double lat,double lng,int lineId,int type){
		List<OverlayItem> pathOverlayItem = new ArrayList<OverlayItem>();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		String sql = "select id,lineId,content,store,fileName,lat,lng,type,weiboId,weiboName,weiboPhoto,weiboAddress,voiceTime,uv,createTime,address,uuid from hudong where lineId=? ";
		if(type!=0){
			sql +=" and type="+type;
		}
		sql +=" order by id desc limit 20";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(lineId)});
		
		// Closest distance so far in km; it starts at 1000, so a row must be nearer than that to
		// go to the front.
		double km = 1000;
		while(cursor.moveToNext()){
			int rowType = cursor.getInt(7);
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", cursor.getInt(0));
			map.put("lineId", cursor.getInt(1));
			map.put("content", cursor.getString(2));
			map.put("store", cursor.getInt(3));
			map.put("fileName", cursor.getString(4));
			map.put("lat", cursor.getString(5));
			map.put("lng", cursor.getString(6));
			map.put("type", rowType);
			map.put("weiboId", cursor.getString(8));
			map.put("weiboName", cursor.getString(9));
			map.put("weiboPhoto", cursor.getString(10));
			map.put("weiboAddress", cursor.getString(11));
			map.put("voiceTime", cursor.getString(12));
			map.put("uv",cursor.getString(13));
			map.put("createTime", cursor.getString(14));
			map.put("address", cursor.getString(15));
			String img = "accident_load";
			if(rowType==2){
				img = "accident_sound";
			}
			String uuid = cursor.getString(16);
			// Rows posted from this device get the icon name with 2 appended, e.g.
			// accident_sound2.
			if(uuid!=null && !"".equals(uuid)){
				String myid = Util.getDeviceId(App.getInstance().getApplicationContext());
				if(uuid.equals(myid)){
					img += "2";
				}
			}
			map.put("img", img);
			// list follows pathOverlayItem's order, so index i of both is the same row.
			OverlayItem item = new OverlayItem(new GeoPoint((int) (cursor.getDouble(5) * 1E6),	(int) (cursor.getDouble(6) * 1E6)),null,null);
			// A lat or lng of 0 counts as no known position; such rows are then appended in query
			// order.
			if(lat!=0 && lng!=0){
				//计算当前用户与事件的距离
				double distance =Constant.gps2m(cursor.getDouble(5),cursor.getDouble(6), lat, lng)/1000;
				// Trace with distances of 5, 3 and 8 km: 5 goes to index 0, then 3 goes to index 0
				// before it, and 8 is appended, giving 3, 5, 8 in that case.
				if(distance<km){
					km=distance;
					pathOverlayItem.add(0, item);
				}else{
					pathOverlayItem.add(item);
				}
			}else{
				pathOverlayItem.add(item);
			}
			// Puts the map at the index its overlay just took, either 0 or the end, keeping both
			// lists aligned.
			list.add(pathOverlayItem.indexOf(item),map);
		}
		
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return new Object[] { pathOverlayItem, list };
	} 
	
	/**
	 * 根据用户所在位置获取附近的互动数据
	 * @param 用户纬度lat
	 * @param 用户经度lng
	 * @param 高速id
	 * @param 互动类型id
	 * @param 
	 * @return
	 */
	public synchronized Object[] loadOverlayList(double lat,double lng,int lineId,int type){
		updateHuDong(lineId,type);
		return findOverlayList(lat,lng,lineId,type);
	}
	
	/**读取最后一条*/
	public Map<String,Object> find(int lineId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select id,lineId,content,store,fileName,lat,lng,createTime from hudong where lineId=? order by id desc limit 1";
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(lineId)});
		Map<String,Object> map = null;
		while(cursor.moveToNext()){
			map = new HashMap<String,Object>();
			map.put("id", cursor.getInt(0));
			map.put("lineId", cursor.getInt(1));
			map.put("content", cursor.getString(2));
			map.put("store", cursor.getInt(3));
			map.put("fileName", cursor.getString(4));
			map.put("lat", cursor.getString(5));
			map.put("lng", cursor.getString(6));
			map.put("createTime", cursor.getString(7));
		}	
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return map;
	}
	
	/**写入数据*/
	public synchronized void save(Map<String,Object> map){
		// A uv of 0 is stored as 1.
		String uv = (String) map.get("uv");
		if("0".equals(uv))
			uv="1";
		int store = 1;
		// store defaults to 1 when it is missing or not a number, and 0 also becomes 1: 0 gives 1,
		// while 5 stays 5.
		try{
			store = Integer.parseInt((String) map.get("store"));
		}catch (NumberFormatException e) {}
		if(store ==0) store=1;
		SQLiteDatabase db = null;
		try{
			db  = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL (
					"insert into hudong(id,uuid,type,lineId,content,createTime,store,address,fileName,lat,lng,weiboId,weiboName,weiboPhoto,weiboAddress,voiceTime,uv)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { map.get("id"),(String)map.get("uuid"),map.get("type"),map.get("lineId"),(String)map.get("content"), (String)map.get("createTime"),store,(String)map.get("address"),(String)map.get("fileName"),
						(String)map.get("lat"),(String)map.get("lng"),(String)map.get("weiboId"),(String)map.get("weiboName"),(String)map.get("weiboPhoto"),(String)map.get("weiboAddress"),(String)map.get("voiceTime"),uv });
			db.setTransactionSuccessful();
			db.endTransaction();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(db!=null)
				db.close();
		}
	}
	
	/** 更新数据*/
	public boolean updateHuDong(int lineId,int dataType) {
		// Asks the API for at most 20 events of the line and data type that are newer than the
		// newest cached createTime, or newer than a fixed early date when the line has none.
		// Returns true only if at least one new id was saved. A network or parse failure returns
		// false unless rows were saved before it.
		boolean isOK = false;
		try{
			String api = "http://v2.highway-app.example/i/userEventList?";
				   api+= "lineId="+lineId;
				   api+= "&dataType="+dataType;
			String date = "2011-01-01";
			Map<String,Object> last = find(lineId);
			if(last!=null){
				date =last.get("createTime").toString();
			}
				   // The start time is URL-encoded as UTF-8, since it may hold characters not
				   // allowed in a query string.
				   api+= "&startTime="+URLEncoder.encode(date,"UTF-8");//编码机制
				   api+= "&type=1";
				List<Map<String,Object>> list = JacksonUtil.readJson2List(api+"&limit=20");
				if(list!=null && list.size()>0){
					for(Map<String,Object> map :list){
						// Ids already cached are skipped, so a repeated download adds no
						// duplicates.
						int count = check((String) map.get("id"));
						if(count<=0){
							save(map);
							isOK = true;
						}
					}
					return isOK; //是否有最新数据下载更新
				}else{
					return isOK;
				}
		}catch (Exception e) {
			e.printStackTrace();
			return isOK;
		}
	}
	
	/**
	 * 我上传的路况
	 * @param uuid
	 */
	public void updateUserHuDong(String uuid){
		// The uuid argument is not used; the URL takes this device's id instead, and new ids are
		// saved as in updateHuDong.
		String api = "http://v2.highway-app.example/i/userEventListByUuid?uuid="+Util.getDeviceId(App.getInstance());
		api+="&type=0";
		try{
			List<Map<String,Object>> list = JacksonUtil.readJson2List(api);
			if(list!=null && list.size()>0){
				for(Map<String,Object> map :list){
					int count = check((String) map.get("id"));
					if(count<=0){
						save(map);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
