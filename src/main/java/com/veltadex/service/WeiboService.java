/*
 * Reads and writes rows of the local weibo table through a DBHelper: it lists one account's posts
 * a page at a time, fetches the account's newest post, tests whether a post id is already stored
 * and inserts a post. Every method opens its own database, runs one statement and closes the
 * cursor and database before returning. Calls therefore share no open connection and can come in
 * any order.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.pojo.Weibo;
import com.veltadex.utils.DBHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 省份账号微博的本地存储（weibo表）
 */
public class WeiboService {
	/**
	 * Created once per service; each method asks it for a fresh readable or writable database.
	 */
	private DBHelper dbHelper;

	public WeiboService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 某账号的微博，新的在前，从start起取size条；没有时返回空表
	 */
	public LinkedList<Map<String, Object>> listWeiboByWeiboId(String weiboId, int start, int size) {
		LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Sorts newest first by pubTime, with id breaking ties so that equal times keep a stable
		// page order. LIMIT offset,count with start 20 and size 10 returns rows 21 to 30; the
		// argument below turns a negative start into 0.
		String sql = "select content,pubTime from weibo where weiboId=? order by pubTime desc,id desc limit ?,?";
		Cursor cursor = db.rawQuery(sql, new String[] { weiboId, String.valueOf(Math.max(start, 0)), String.valueOf(size) });
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", cursor.getString(0));
			map.put("pubTime", cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 某账号最新的一条微博，没有时返回null
	 */
	public Weibo findWeiboByWeiboId(String weiboId) {
		Weibo weibo = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Uses the same ordering as the list query, so this row is the first one
		// listWeiboByWeiboId(weiboId, 0, n) would return.
		String sql = "select id,content,pubTime,sinaId,updateTime,weiboId from weibo where weiboId=? order by pubTime desc,id desc limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { weiboId });
		if (cursor.moveToNext()) {
			weibo = new Weibo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
			weibo.setWeiboId(cursor.getString(5));
		}
		cursor.close();
		db.close();
		return weibo;
	}

	/**
	 * true表示该id还没有保存
	 */
	public boolean checkId(Integer id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(id) from weibo where id=?", new String[] { String.valueOf(id) });
		// count() yields a single row; the moveToNext test only guards an empty cursor. The result
		// is true when the count is 0, meaning the id is not stored yet.
		boolean result = !cursor.moveToNext() || cursor.getInt(0) == 0;
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Inserts one row under the post's own id instead of a generated one; checkId tells whether
	 * that id is already present.
	 */
	public void save(Weibo weibo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into weibo(id,weiboId,sinaId,content,pubTime,updateTime) values(?,?,?,?,?,?)",
				new Object[] { weibo.getId(), weibo.getWeiboId(), weibo.getSinaId(), weibo.getContent(),
						weibo.getPubTime(), weibo.getUpdateTime() });
		db.close();
	}
}
