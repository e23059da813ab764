/*
 * Keeps a local SQLite cache of route points in the line_point table and fills it on demand from
 * two remote JSON lists. The cache is keyed by line id and type, and AccessTokenKeeper records
 * which pairs are already stored. Lookup methods first call updateLineServer or getLinePoint when
 * the pair is not yet recorded, then read rows back as maps, GeoPoint lists or map OverlayItems.
 * Each public method opens its own database handle and closes it before returning, so no
 * connection is held between calls.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltadex.activity.App;
import com.veltadex.pojo.LinePoint;
import com.veltadex.utils.Constant;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinePointService {

	private DBHelper dbHelper;

	public LinePointService(Context context) {
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * Returns how many rows carry this id, which is 0 or a positive count, so callers can treat
	 * any value above 0 as "already stored".
	 */
	public int check(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int num = 0;
		String sql = "select count(id) from line_point where id=? ";
		Cursor cur = db.rawQuery(sql , new String[] {String.valueOf(id)});
		while(cur.moveToNext()) {
			num = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		return num;
	}
	
	public void insertPoint(LinePoint linePoint) {
		dbHelper.getReadableDatabase();
		String sql = "insert into line_point (lineId,type,latitude,longitude) values (?,?,?,?) ";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The single insert runs in a transaction that is committed only if execSQL returns; an
		// exception rolls it back.
		db.beginTransaction();
		try {
			db.execSQL(sql, 
					new Object[] {
									linePoint.getLineId(),
									linePoint.getType(),
									linePoint.getLatitude(),
									linePoint.getLongitude()
								 });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 插入点信息
	 * @param data
	 */
	public void insertPoint(List<LinePoint> data) {
		// A null or empty list does nothing and never opens the database.
		if (data != null && data.size() > 0) {
			dbHelper.getReadableDatabase();
			String sql = "insert into line_point (lineId,type,latitude,longitude) values (?,?,?,?) ";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// All rows share one transaction, so one failing insert rolls back the whole batch.
			db.beginTransaction();
			try {
				for (LinePoint lp : data) {
					db.execSQL(sql, 
							new Object[] {
											lp.getLineId(),
											lp.getType(),
											lp.getLatitude(),
											lp.getLongitude()
										 });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * Stores one server map as a row; note the map keys "lat" and "lng" fill the latitude and
	 * longitude columns.
	 */
	public void insertPoint(Map<String, Object> map) {
		dbHelper.getReadableDatabase();
		String sql = "insert into line_point (id,lineId,lineNo,lineName,title," +
				"description,phone,type,latitude,longitude,pid,score) values (?,?,?,?,?,?,?,?,?,?,?,?) ";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(sql, 
					new Object[] {
									map.get("id"),
									map.get("lineId"),
									map.get("lineNo"),
									map.get("lineName"),
									map.get("title"),
									map.get("description"),
									map.get("phone"),
									map.get("type"),
									map.get("lat"),
									map.get("lng"),
									map.get("pid"),
									map.get("score")
								 });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Caller owns the transaction and the handle; this method neither commits nor closes. Each map
	 * is inserted only when no row with its id exists, so downloading the same list twice adds no
	 * duplicates.
	 */
	private void insertPoint(List<Map<String, Object>> data, SQLiteDatabase db) {
		String sql = "insert into line_point (id,lineId,lineNo,lineName,title," +
				"description,phone,type,latitude,longitude,pid,score) values (?,?,?,?,?,?,?,?,?,?,?,?) ";
		for (Map<String, Object> map : data) {
			String sqlCheck = "select count(id) from line_point where id=? ";
			// The id value is cast to String here, so the map must hold it as a String for the
			// lookup to run.
			Cursor cur = db.rawQuery(sqlCheck , new String[] {(String) map.get("id")});
			int num = 0;
			while(cur.moveToNext()) {
				num = cur.getInt(0);
			}
			if (cur != null) {
				cur.close();
			}
			if (num <= 0) {
				db.execSQL(sql, 
						new Object[] {
										map.get("id"),
										map.get("lineId"),
										map.get("lineNo"),
										map.get("lineName"),
										map.get("title"),
										map.get("description"),
										map.get("phone"),
										map.get("type"),
										map.get("lat"),
										map.get("lng"),
										map.get("pid"),
										map.get("score")
									 });
			}
		}
	}

	/**
	 * 插入点信息
	 * @param data
	 */
	public void insertPointList(List<Map<String, Object>> data) {
		// Runs the duplicate-checking inserts inside one transaction; if any row throws, none of
		// the batch is kept.
		dbHelper.getReadableDatabase();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			insertPoint(data, db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 查询点信息
	 * @param id
	 * @return
	 */
	public synchronized Map<String, Object> findPoint(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, Object> map = null;
		String sql = "select title,latitude,longitude,description,phone,pid,score,id,type from line_point where id=? ";
		Cursor cur = db.rawQuery(sql , new String[] {String.valueOf(id)});
		// If several rows share the id, the last one read wins; with no match the method returns
		// null.
		while(cur.moveToNext()) {
			map = new HashMap<String, Object>();
			map.put("title", cur.getString(0));
			map.put("latitude", cur.getDouble(1));
			map.put("longitude", cur.getDouble(2));
			map.put("description", cur.getString(3));
			map.put("phone", cur.getString(4));
			map.put("pid", cur.getInt(5));
			map.put("score", cur.getFloat(6));
			map.put("id", cur.getInt(7));
			map.put("type", cur.getInt(8));
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		return map;
	}

	/**
	 * 查询该线路的各种服务点
	 * @param lineId
	 * @param type
	 * @return
	 */
	public Object[] findAndUpdatePoint(int lineId, int type) {
		
		// Downloads and caches the points first if this line and type are not yet recorded, so the
		// read below sees them.
		updateLineServer(lineId, type);
		return findObjectItem(lineId, type);
	}
	
	/**
	 * 查询该线路的各种服务点
	 * @param lineId
	 * @param type
	 * @return
	 */
	private synchronized Object[] findObjectItem(int lineId, int type) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		List<OverlayItem> poly = new ArrayList<OverlayItem>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询出点信息
		String sql = "select title,latitude,longitude,description,phone,lineName,lineNo,id from line_point where lineId=? and type=? ";
		Cursor cur = db.rawQuery(sql , new String[] {String.valueOf(lineId), String.valueOf(type)});
		while(cur.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cur.getInt(7));
			map.put("lineNo", cur.getString(6));
			map.put("type", type);
			String title = cur.getString(0);
			String phone = cur.getString(4);
			// For type 5 the popup text is the description column (index 3); for every other type
			// it is lineName (index 5).
			String description = cur.getString(type == 5 ? 3 : 5);
			if (type == 5 && phone != null) {
				title += "  电话:" + phone;
			}
			// Degrees are scaled to integer millionths for GeoPoint, for example 39.915 becomes
			// 39915000.
			poly.add(new OverlayItem(new GeoPoint((int) (cur.getDouble(1) * 1E6), 
					                     (int) (cur.getDouble(2) * 1E6)), title, description));
			
			data.add(map);
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		// Index 0 holds the overlay items, index 1 the matching row maps in the same order.
		return new Object[]{poly, data};
	}
	
	/**
	 * 查询服务点，并生成地图覆盖物，最近的点排在最前
	 * @param lineId : 线路的id
	 * @param serverType : 服务点的类型
	 * @param lat : 中心点纬度，为0时不按距离排序
	 * @param lng : 中心点经度
	 * @param size : 小于0时，就不需要截取
	 * @return
	 */
	public synchronized Object[] findServerOverlayItem(int lineId, int serverType, double lat, double lng, int size) {
		
		List<Map<String, Object>> list = findLinePoint(lineId, serverType, lat, lng, size);
		List<OverlayItem> poly = new ArrayList<OverlayItem>();
		
		// Running minimum of the scaled distance, starting at 1000 so that only points below it go
		// to the front.
		double distance = 1000;//返回最近的点坐标
		for (Map<String, Object> map : list) {
			double latP = Double.parseDouble(map.get("latitude").toString());
			double lngP = Double.parseDouble(map.get("longitude").toString());
			// Points with a zero latitude or longitude get no overlay, so the returned overlay
			// list can be shorter than the row list and their indexes need not match.
			OverlayItem overlay = new OverlayItem(new GeoPoint((int) (1E6 * latP), (int) (1E6 * lngP)), null, null);
			if (latP != 0 && lngP != 0) {
				double pointDistance = Constant.gps2m(lat, lng, latP, lngP) / 1000;
				// A point nearer than every earlier one is placed first, others are appended.
				// Example with distances 2, 5, 1: [2], then [2, 5], then [1, 2, 5].
				if (pointDistance < distance) {
					distance = pointDistance;
					poly.add(0, overlay);
				} else {
					poly.add(overlay);
				}
			}
		}
		return new Object[]{poly, list};
	}
	
	/**
	 * 查询该线路的各种服务点
	 * @param lineId
	 * @param type
	 * @return
	 */
	public List<Map<String, Object>> findLinePoint(int lineId, int type, 
			double lat, double lng, int size) {
		
		updateLineServer(lineId, type);
		
		List<Map<String, Object>> list = findLinePointByType(lineId, type, size);
		
		// A latitude of exactly 0 means no centre was given: rows keep query order and get no
		// "distance" entry.
		if (lat != 0) {
			for (Map<String, Object> map : list) {
				map.put("key", "  ");
				// The value of Constant.gps2m is divided by 1000 before being stored under
				// "distance".
				double distance = Constant.gps2m(
						Double.parseDouble(map.get("latitude").toString()), 
						Double.parseDouble(map.get("longitude").toString()), lat, lng) / 1000;
				map.put("distance", distance);
			}
			Collections.sort(list, new Comparator<Map<String,Object>>() {
				@Override
				public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
					double i = Double.valueOf(lhs.get("distance").toString());
					double j = Double.valueOf(rhs.get("distance").toString());
					// Sorts ascending by distance, so the nearest row comes first.
					return (i == j ? 0 : (i > j ? 1 : -1));
				}
			});
		}
		
		return list;
	}
	
	/**
	 * 查询该线路的各种服务点
	 * @param lineId
	 * @param type
	 * @param size : 截取条数
	 * @return
	 */
	synchronized public List<Map<String, Object>> findLinePointByType(int lineId, int type, int size) {
		List<Map<String, Object>> listItem = new ArrayList<Map<String,Object>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询出点信息
		String sql = "select id,title,type,latitude,longitude,lineName,description,phone,lineNo from line_point where lineId=? ";
		// type and size are concatenated into the SQL text rather than bound. A negative size
		// gives a negative LIMIT, which SQLite treats as no limit.
		sql += " and type=" + type;
		sql += " limit " + size;
		Cursor cur = db.rawQuery(sql , new String[] {String.valueOf(lineId)});
		
		try {
			while(cur.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				int stype = cur.getInt(2);
				map.put("id", cur.getInt(0));
				map.put("title", cur.getString(1));
				map.put("type", stype);
				map.put("latitude", cur.getDouble(3));
				map.put("longitude", cur.getDouble(4));
				map.put("lineName", cur.getString(5));
				map.put("phone", cur.getString(7));
				map.put("lineNo", cur.getString(8));
				// Mirrors findObjectItem: type 5 shows the description column, other types show
				// lineName. The raw description is also kept under "icon".
				map.put("description", type == 5 ? cur.getString(6) :cur.getString(5));
				map.put("icon", cur.getString(6));
				// Types other than 1, 2 and 5 fall back to the map_service3 image.
				String img = "map_service3";
				if (stype == 1) {
					img = "map_service1";
				}
				else if (stype == 5) {
					img = "map_service5";
				}
				else if (stype == 2) {
					img = "map_service2";
				}
				map.put("img", img);
				listItem.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			cur = null;
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		return listItem;
	}
	

	/**
	 * 查询出所有点，先更新，再查出。
	 * @param lineId
	 * @param type
	 * @return
	 */
	public List<GeoPoint> findLinePointLineId(int lineId, int type) {
		List<GeoPoint> poly =new ArrayList<GeoPoint>();
		// Points already stored for this pair are read locally; otherwise they are downloaded,
		// decoded and cached.
		boolean stored = AccessTokenKeeper.hasLine(App.getInstance(), lineId, type);
		if (stored) {//更新了
			poly = findPointByLineId(lineId, type);
		} else {
			String jsonString = getLinePoint(lineId);
			// Util.decodePoly returns the GeoPoint list at index 0 and the LinePoint rows to store
			// at index 1.
			Object[] objs = Util.decodePoly(lineId, jsonString);
			poly = (List<GeoPoint>) objs[0];
			List<LinePoint> data = (List<LinePoint>) objs[1];
			// 入库
			this.insertPoint(data);
			// 更新：取到点才记为已存，取点失败时下次再取
			if (data.size() > 0)
				AccessTokenKeeper.keepLinePoint(App.getInstance(), lineId, type);
		}
		return poly;
	}

	/**
	 * 查询该线路点
	 * @param lineId
	 * @return
	 */
	public String getLinePoint(int lineId) {
		StringBuilder url = new StringBuilder();
		url.append("http://v2.roadinfo.example/i/linePoiList");
		url.append("?lineId=").append(lineId);
		String results = "";
		try {
			results = JacksonUtil.getUrlString(url.toString());
			// A null response or the literal "error" becomes an empty string, as does any
			// exception, so callers only need to test for "".
			if (results == null || "error".equals(results)) {
				results = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * 更新本地服务点
	 * @param lineId
	 * @param type
	 */
	private void updateLineServer(int lineId, int type) {
		boolean isOk = AccessTokenKeeper.hasLine(App.getInstance(), lineId, type);
		// Only pairs not yet recorded trigger a request. The pair is marked stored only after a
		// non-empty "results" list is inserted, so an empty or failed request is retried on the
		// next call.
		if (!isOk) {
			StringBuilder url = new StringBuilder();
			url.append("http://v2.roadinfo.example/i/servicesPoiList");
			url.append("?lineId=").append(lineId);
			url.append("&category=").append(type);
			try {
				Map<String, Object> map = JacksonUtil.readJson2Map(url.toString());
				if (map != null) {
					List<Map<String, Object>> data = (List<Map<String,Object>>) map.get("results");
					if (data != null && data.size() > 0) {
						this.insertPointList(data);
						AccessTokenKeeper.keepLinePoint(App.getInstance(), lineId, type);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 查询该线路所有点信息
	 * @param lineId
	 * @return
	 */
	synchronized public List<GeoPoint> findPointByLineId(int lineId, int type) {
		List<GeoPoint> list = new ArrayList<GeoPoint>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select latitude,longitude from line_point where lineId=? and type=?";
		Cursor cur = db.rawQuery(sql , new String[] {String.valueOf(lineId), String.valueOf(type)});
		while(cur.moveToNext()) {
			// Same millionths scaling as the overlays, with latitude first.
			list.add(new GeoPoint((int) (cur.getDouble(0) * 1E6), (int) (cur.getDouble(1) * 1E6)));
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		return list;
	}
	
	/**
	 * 查询该线路的服务点是否存够
	 * @param lineId
	 * @return
	 */
	public int findLinePointCount(int lineId, int type) {
		// Returns 1 when the pair is recorded or the remote line list comes back non-empty, else
		// 0. A fetched result is not cached or marked stored here.
		int count = 0;
		boolean stored = AccessTokenKeeper.hasLine(App.getInstance(), lineId, type);
		if (stored) {//更新了
			count = 1;
		} else {
			try {
				String results = getLinePoint(lineId);
				if (results != null && !"".equals(results)) {
					count = 1;
				}
			} catch (Exception e) {
				Log.e("Line", e.getMessage());
			}
		}
		return count;
	}

	/**
	 * 查询该线路的服务点是否存够
	 * @param lineId
	 * @return
	 */
	public int findLinePointCountLineId(int lineId, int type) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The query yields at most one row holding 1, so the result is 1 if any point exists for
		// this line and type, else 0.
		String sql = "select 1 from line_point where lineId=? and type=? limit 1";
		Cursor cur = db.rawQuery(sql, new String[] {String.valueOf(lineId), String.valueOf(type)});
		while(cur.moveToNext()) {
			count = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		if (db != null) {
			db.close();
		}
		return count;
	}
	
}
