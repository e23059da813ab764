/*
 * Caches per-line weather forecasts in the local table line_weather and turns them into grouped
 * list rows or map overlay markers. updateLineWeather downloads forecasts over HTTP only when the
 * line has no row whose pubTime is today's date, and it inserts each record whose id is not yet
 * stored for that line. The two load methods read the cache first; when that gives nothing, they
 * run one update and read again. Each method asks the shared DBHelper for its own database handle
 * and closes it at the end, so no connection is kept between calls.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltadex.pojo.LineWeather;
import com.veltadex.utils.Constant;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LineWeatherService {
	/**
	 * Only the helper is kept; readable or writable databases are opened from it per call.
	 */
	private DBHelper dbHelper;

	public LineWeatherService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * Inserts one forecast row, with the id taken from the record, in its own transaction. Any
	 * exception, such as a constraint failure, comes back as false rather than being thrown.
	 */
	public boolean save(LineWeather lineWeather) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("insert into line_weather(id,weather,lineId,updateTime,level,cityName,pubTime) values(?,?,?,?,?,?,?)",
						new Object[] { lineWeather.getId(),
								lineWeather.getWeather(), lineWeather.getLineId(),
								lineWeather.getUpdateTime(), lineWeather.getLevel(),
								lineWeather.getCityName(),lineWeather.getPubTime() });
				// Without this mark, endTransaction rolls the insert back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();	
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}

	}

	/**
	 * True means no row with this id exists for the line, so the record may be inserted. Because
	 * result starts true and exceptions are swallowed, a failed query also answers true.
	 */
	public synchronized boolean checkId(Integer id, int lineId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean result = true;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "select id from line_weather where id=? and lineId=?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(id),
					String.valueOf(lineId) });
			while (cursor.moveToNext()) {
				result = false;
				break;
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Reads line_province.status for the province holding the named city on this line; a nonzero
	 * status gives true. With no matching row or on error the answer stays true.
	 */
	public boolean checkStatus(int lineId, String city) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean result = true;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "SELECT lp.status FROM citys c,line_province lp WHERE lp.provinceId=c.provinceId and lp.lineId =? and c.name=?";
			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(lineId), city });
			while (cursor.moveToNext()) {
				result = cursor.getInt(0) != 0;
				break;
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Counts this line's rows whose pubTime is today's date. Zero, which is also returned on
	 * error, is what lets updateLineWeather fetch.
	 */
	public int findLineWeatherByTime(Integer lineId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int num = 0;
		try {
			db = dbHelper.getReadableDatabase();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// pubTime is compared as text, so it must be stored in the same yyyy-MM-dd form to
			// match.
			String sql = "select count(id) from line_weather where lineId=? and pubTime='"+sdf.format(new Date())+"'";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(lineId) });
			while (cursor.moveToNext()) {
				num = cursor.getInt(0);
				break;
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return num;
	}

	/**
	 * Deletes every row of the line whose pubTime is not today, so only today's rows remain.
	 * Exceptions reach the caller.
	 */
	public void deleteLineWeatherByTime(Integer lineId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String sql = "delete from line_weather where lineId=? and pubTime!='"+sdf.format(new Date())+"'"; 
		db.execSQL(sql, new Object[] { lineId });
		if (null != db) {
			db.close();
		}
	}

    /**
     * 更新天气
     */
	public boolean updateLineWeather(int lineId) {
		// Becomes true once any record is saved. It stays false when today's rows already exist,
		// the fetch returns nothing, every id is already stored, or an exception occurs.
		boolean result = false;
		try {
		    //线路天气数量
			int count  =  findLineWeatherByTime(lineId);
			if(count ==0){
				String url = "http://v2.weather-service.example/i/weatherList?lineId="+lineId+"&type=3";
                List<Map<String, Object>> json = JacksonUtil
                        .readJson2List(url);
				List<LineWeather> listHttp = JacksonUtil.json2LineWeather(json);
				Log.i("Weather_Http", url);
				if (null != listHttp && listHttp.size()>0) {
					for (LineWeather lineWeather : listHttp) {
						// Fetched records are stored under the requested line, whatever line the
						// response gave them.
						if (checkId(lineWeather.getId(), lineId)) {
							lineWeather.setLineId(lineId);
							// save is evaluated first, so every new record is inserted; the result
							// check only stops the flag being set twice.
							if(save(lineWeather) && false == result){
								result = true;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps cityName to the parsed weather JSON for this province's cities on the line. With status
	 * true, limit 1 gives at most one city. Otherwise rows from Util.getWeatherDate() onward come
	 * newest first, and put replaces earlier values, so a city with rows A (newer) and B (older)
	 * ends up holding B.
	 */
	public Map<String, List<Map<String, Object>>> listLineWeather(
			int provinceId, int lineId, boolean status) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
		try {
			db = dbHelper.getReadableDatabase();
			String sql = "SELECT pubTime,weather,updateTime,level,cityName FROM line_weather where cityName in (SELECT name FROM citys where provinceId="
					+ provinceId + ") and lineId=" + lineId;
			if (status) {
				sql += " order by pubTime desc limit 1 ";
			} else {
				sql += " and pubTime>='"+Util.getWeatherDate()+"' order by pubTime desc ";
			}
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String str = cursor.getString(1);
				// Column 1 is the weather JSON and column 4 the city name; the map is a HashMap,
				// so city order is not the query order.
				map.put(cursor.getString(4), JacksonUtil.readJson(str));
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return map;
	}

	/**
	 * Makes one marker per city of the line with a forecast from getWeatherDate() onward, grouping
	 * by city name. level indexes the parsed forecast list, and get throws
	 * IndexOutOfBoundsException when that list is shorter. Marker title is
	 * "city#weather#temperature"; its snippet is "weather" + type + "_b".
	 */
	private List<OverlayItem> findOverlayItem(double lat, double lng,
			int lineId, int level) {
		List<OverlayItem> poly = new ArrayList<OverlayItem>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT lw.pubTime,lw.weather,lw.updateTime,lw.level,lw.cityName,c.lat,c.lng FROM line_weather lw ,citys c,line_city lc where lw.cityName =c.name  and lc.cityId=c.id and lc.lineId=lw.lineId and lw.lineId=? and lw.pubTime>='"+Util.getWeatherDate()+"' group by c.name order by lw.pubTime desc";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(lineId) });
		
		String dayWeather = "";
		String dayTemperature ="";
		String dayWeatherType ="";
		
		// Only a distance below this starting bound of 1000 can move a marker to the front.
		double mi = 1000.0;
		try {
			while (cursor.moveToNext()) {
				List<Map<String, Object>> listJson = JacksonUtil.readJson(cursor
						.getString(1));
				Map<String, Object> forecast = listJson.get(level);
				dayWeather = (String) forecast.get("dayWeather");
				dayTemperature = (String) forecast.get("dayTemperature");
				dayWeatherType = (String) forecast.get("dayWeatherType");
				// GeoPoint takes coordinates times 1E6 as ints, e.g. latitude 30.5 becomes
				// 30500000.
				OverlayItem item = new OverlayItem(
						new GeoPoint((int) (cursor.getDouble(5) * 1E6),
								(int) (cursor.getDouble(6) * 1E6)), cursor.getString(4) + "#"+dayWeather+"#"+dayTemperature,
						"weather" + dayWeatherType + "_b");
				// A zero latitude or longitude means no position, and markers keep query order.
				if (lat != 0 && lng != 0) {
					double gpsdis = Constant.gps2m(cursor.getDouble(5), cursor.getDouble(6), lat, lng);
					double dis = gpsdis / 1000.0;
					// the nearest city so far goes to the front
					if (dis < mi) {
						mi = dis;
						poly.add(0, item);
					} else {
						poly.add(item);
					}
				} else {
					poly.add(item);
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return poly;
	}

	/**
	 * Returns only the forecast list, in slot 1, and leaves slot 0 null. An empty list triggers
	 * one update and a second read.
	 */
	public synchronized Object[] loadOverlayItemNoMap(int lineId, int level){
		List<Map<String, Object>> list = findLineWeatherByLineId(lineId,false);
		if (null == list || list.size() <= 0) {
			updateLineWeather(lineId);
			list = findLineWeatherByLineId(lineId,false);
		}
		Object[] objs = new Object[2];
		objs[1] = list;
		return objs;
	}
	
	/**
	 * Slot 0 holds the markers and slot 1 the forecast list. If today's rows already exist, the
	 * update does nothing and the markers can stay empty.
	 */
	public synchronized Object[] loadOverlayItem(double lat, double lng,
			int lineId, int level) {
		
		List<OverlayItem> list = findOverlayItem(lat, lng, lineId, level);
		if (null == list || list.size() <= 0) {
			updateLineWeather(lineId);
			list = findOverlayItem(lat, lng, lineId, level);
		}
		Object[] objs = new Object[2];
		objs[0] = list;
		objs[1] = findLineWeatherByLineId(lineId,false);// 天气预报
		return objs;
	}

	/**
	 * Lists the line's provinces, tags each with getCityLevel, sorts by that level, then flattens
	 * them. For each city with forecasts it adds a header map holding only "name", then that
	 * city's forecast maps. status true keeps only provinces whose status is 1.
	 */
	public List<Map<String, Object>> findLineWeatherByLineId(Integer lineId,boolean status) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		db = dbHelper.getReadableDatabase();
		String sql = "SELECT p.id,p.name FROM line_province lp,provinces p WHERE lp.lineId =? and p.id=lp.provinceId ";
		if(status){
			sql += " and status==1 ";
		}
		sql += "ORDER BY lp.level ";
		cursor = db.rawQuery(sql, new String[] { String.valueOf(lineId) });
		while (cursor.moveToNext()) {
			Map<String, Object> tree = new HashMap<String, Object>();
			tree.put("pid", cursor.getInt(0));
			tree.put("name", cursor.getString(1));
			tree.put("level", getCityLevel(lineId, cursor.getInt(0)));
			listItem.add(tree);
		}
		if (null != cursor) {
			cursor.close();
		}
		if (null != db) {
			db.close();
		}
		// Collections.sort is stable, so equal levels keep the SQL order by lp.level. A missing or
		// non-Integer level makes the pair compare as equal.
		Collections.sort(listItem, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				int result = 0;
				try {
					int m1 = (Integer) o1.get("level");
					int m2 = (Integer) o2.get("level");
					result = m1 > m2 ? 1 : m1 < m2 ? -1 : 0;
				} catch (Exception e) {
				}
				return result;
			}
		});
		List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : listItem) {
			String pname = (String) map.get("name");
			Map<String, List<Map<String, Object>>> lineWeathers = listLineWeather(
					(Integer) map.get("pid"), lineId, false);
			Iterator<Map.Entry<String, List<Map<String, Object>>>> it = lineWeathers
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<Map<String, Object>>> entry = it.next();
				String cityname = entry.getKey();
				Map<String, Object> header = new HashMap<String, Object>();
				// A city named like its province gets just that name; otherwise the header reads
				// "province-city".
				header.put(
						"name",
						pname.equals(cityname) ? pname : pname + "-"
								+ cityname);
				newItems.add(header);
				newItems.addAll(entry.getValue());
			}
		}
		return newItems;
	}

	/**
	 * Returns the level of the first line_city row found for the province on the line, or 0 when
	 * none exist. There is no ORDER BY, so with several rows SQLite picks which comes first.
	 */
	public int getCityLevel(int lineId, int provinceId) {
		int levels = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = dbHelper.getReadableDatabase();
		String sql = "select lc.level from citys c,line_city lc where c.provinceId=? and c.id=lc.cityId and lc.lineId=?";
		cursor = db.rawQuery(sql, new String[] { String.valueOf(provinceId),
				String.valueOf(lineId) });
		while (cursor.moveToNext()) {
			levels = cursor.getInt(0);
			break;
		}
		if (null != cursor) {
			cursor.close();
		}
		if (null != db) {
			db.close();
		}
		return levels;
	}
}
