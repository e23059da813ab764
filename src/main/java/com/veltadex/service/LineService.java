/*
 * Reads highway line data from the local SQLite database through DBHelper, and fetches nearby
 * services as JSON from a remote endpoint through JacksonUtil. Each query method opens a readable
 * database and runs one rawQuery. It copies the rows into a Line, a ProvinceInfo or a HashMap
 * keyed by column name, then closes the cursor and the database before returning. Some methods
 * chain calls: findSecondLineListByLineId calls find first, findLineByProvince calls getCityLevel
 * for each province, and listLineByType and the keyword findLine call listOrder to flag saved
 * lines. Only find, findByLineNo, findMapByLineInfo and findLinePointByType are synchronized.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltadex.pojo.Line;
import com.veltadex.pojo.ProvinceInfo;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineService  {

	/**
	 * Builds its own DBHelper from the given Context, and every query below gets its database from
	 * this helper.
	 */
	public LineService(Context context) {
		dbHelper=new DBHelper(context);
	}
	/**
	 * Shared by all methods; each call takes a readable database from it and closes that database
	 * before returning.
	 */
	private DBHelper dbHelper;
	
	/**
	 * 查询线路
	 * @param id
	 * @return
	 */
	
	public synchronized Line find(Integer id) {
		// Only the first matching row is converted, through getLineByCursor; with no match the
		// result stays null.
		Line line=null;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// A null id is passed through String.valueOf(Object), so it is bound as the text "null".
		Cursor cursor=db.rawQuery("select * from line where id=?", new String[]{String.valueOf(id)});
		if(cursor.moveToNext()){
			line=getLineByCursor(cursor);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return line;
	}
	
	public synchronized int findByLineNo(String lineNo) {
		// Stays 0 when no line has this lineNo; with several matches the first row's id is
		// returned.
		int id=0;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select id from line where lineNo =?", new String[]{lineNo});
		if(cursor.moveToNext()){
			id=cursor.getInt(0);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return id;
	}
	
	/**
	 * 查询线路Map
	 * @param id
	 * @return
	 */
	
	public Map<String, Object> findMap(Integer id) {
		// Columns are read by position: 0 id, 1 mileage, 2 name, 3 lineNo, 4 type, 5 city and 7
		// parentId, with column 6 not copied. The map stays null when the id is absent.
		Map<String, Object> map =null;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from line where id=?", new String[]{String.valueOf(id)});
		if(cursor.moveToNext()){
			map=new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			map.put("parentId",cursor.getInt(7));
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return map;
	}
	/**
	 * 查询线路Map
	 * @param lineNo
	 * @param allCity
	 * @return
	 */
	public Map<String, Object> findMapByLineNo(String lineNo,String allCity) {
		Map<String, Object> map =null;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// allCity is wrapped in % wildcards, so any line whose allCitys text contains it matches;
		// with several rows only the first one is mapped.
		Cursor cursor=db.rawQuery("select * from line where lineNo =? and allCitys like ?", new String[]{lineNo,"%"+allCity+"%"});
		if(cursor.moveToNext()){
			map=new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			map.put("parentId",cursor.getInt(7));
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return map;
	}
	
	/**
	 * 查询线路Map
	 * @param lineNo
	 * @param name
	 * @return
	 */
	public synchronized Map<String, Object> findMapByLineInfo(String lineNo,String name){
		Map<String, Object> map =null;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// The always-true 1=1 lets each optional filter be appended with a leading and. For
		// example, lineNo "G1" with a null name gives "where 1=1  and lineNo =?" bound to [G1].
		// With both arguments null, every line matches and the first row is returned.
		String sql="select * from line where 1=1 ";
		List<String> args=new ArrayList<String>();
		if(lineNo!=null){
			sql+=" and lineNo =?";
			args.add(lineNo);
		}
		if(name!=null){
			sql+=" and name=?";
			args.add(name);
		}
		// args grows in the same order as the placeholders are appended, so the bound values line
		// up with the question marks.
		Cursor cursor=db.rawQuery(sql, args.toArray(new String[0]));
		if(cursor.moveToNext()){
			map=new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			map.put("parentId",cursor.getInt(7));
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return map;
	}
	
	/**
	 * 查询父线路
	 * @param lineId
	 * @return
	 */
	
	public Integer findParent(Integer lineId) {
		// Reads the line_relation table rather than the parentId column of line, and returns 0
		// when the line has no relation row.
		Integer parentId=0;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select parentId from line_relation where lineId=?", new String[]{String.valueOf(lineId)});
		if(cursor.moveToNext()){
			parentId=cursor.getInt(0);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return parentId;
	}
	/**
	 * 查询所选线路的支线
	 * @param lineId
	 * @return
	 */
	public List<Map<String, Object>> findSecondLineListByLineId(Integer lineId){
		// The parent line is loaded first so that the loop below keeps only branch rows whose
		// lineNo equals the parent's.
		Line line=find(lineId);
		List<Map<String, Object>> listItem =new ArrayList<Map<String, Object>>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// Joining line with line_relation yields every line whose relation row names lineId as its
		// parent.
		Cursor cursor=db.rawQuery("select l.id,l.mileage,l.name,l.lineNo,l.type,l.city " +
				" from line l, line_relation lr " +
				"where lr.parentId=? and lr.lineId=l.id", new String[]{String.valueOf(lineId)});
		while(cursor.moveToNext()){
			String lineNo=cursor.getString(3);
			// Rows with a different lineNo are skipped, so this list can be shorter than the count
			// from findSecondLineCountByLineId, which does not filter on lineNo.
			if(lineNo.equals(line.getLineNo())){
				Map<String, Object> map =new HashMap<String, Object>();
				map.put("id",cursor.getInt(0));
				map.put("mileage", cursor.getInt(1));
				map.put("name",cursor.getString(2));
				map.put("lineNo",cursor.getString(3));
				map.put("type",cursor.getInt(4));
				map.put("city",cursor.getString(5));
				listItem.add(map);
			}
		}
		if(cursor!=null){
			cursor.close();;
		}
		if(db!=null){
			db.close();
		}
		return listItem;
	}
	/**
	 * 查询所选线路的支线数量
	 * @param lineId
	 * @return
	 */
	public int findSecondLineCountByLineId(Integer lineId){
		int count=0;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// count() yields a single row, so the loop body runs once, and the result is 0 if there
		// are no branches.
		Cursor cursor=db.rawQuery("select count(l.id) from line l, line_relation lr " +
				"where lr.parentId=? and lr.lineId=l.id", new String[]{String.valueOf(lineId)});
		while(cursor.moveToNext()){
			count=cursor.getInt(0);
		}
		if(cursor!=null){
			cursor.close();;
		}
		if(db!=null){
			db.close();
		}
		return count;
	}
	/**
	 * 查询按省份查询地图
	 * @param lineId
	 * @return
	 */
	public List<Map<String, Object>> findLineByProvince(Integer lineId){
		List<Map<String, Object>> listItem= new ArrayList<Map<String,Object>>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// Provinces come back in lp.level order, and each map gets pid, pname, the city level from
		// getCityLevel and a fixed status of 1.
		Cursor cursor=db.rawQuery("SELECT p.id,p.name FROM line_province lp,provinces p" +
				" WHERE lp.lineId =? and p.id=lp.provinceId ORDER BY lp.level ", new String[]{String.valueOf(lineId)});
		while(cursor.moveToNext()){
			Map<String, Object> map =new HashMap<String, Object>();
			map.put("pid",cursor.getInt(0));
			map.put("pname",cursor.getString(1));
			// Runs one extra query for each province row while this cursor is still being read.
			map.put("level",getCityLevel(lineId, cursor.getInt(0)));
			map.put("status",1);
			listItem.add(map);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		// The final order comes from the per-province city level; only provinces with the same
		// level keep the lp.level ordering of the query.
		Collections.sort(listItem, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				// Sorts by level in ascending order, so levels 3, 1, 2 become 1, 2, 3. A null or
				// non-Integer level raises an exception that is caught below, and the pair is then
				// treated as equal.
				int r=0;
				try {
					int lT=(Integer)lhs.get("level");
					int rT=(Integer)rhs.get("level");
					r=(lT>rT)?1:(lT<rT)?-1:0;
				} catch (Exception e) {
					r=0;
				}
				return r;
			}
		});
		return listItem;
	}

	
	public int getCityLevel(int lineId,int provinceId){
		// Finds a city of the province that lies on the line through line_city and returns its
		// level. With several such cities the first row wins; with none the level is 0, which
		// sorts first in findLineByProvince.
		int level=0;
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select lc.level from citys c,line_city lc " +
			"where c.provinceId=? and c.id=lc.cityId and lc.lineId=?", new String[]{String.valueOf(provinceId),String.valueOf(lineId)});
		if(cursor.moveToNext()){
			level=cursor.getInt(0);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return level;
	}
	/**
	 *按省查询线路攻略
	 * @param provinceId
	 * @return
	 */
	public List<ProvinceInfo> findLineInfoByProvince(Integer provinceId,int type){
		List<ProvinceInfo> listItem=new ArrayList<ProvinceInfo>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String sql="SELECT * FROM province_info WHERE provinceId=? and type=? ";
		// Each row fills the five-argument ProvinceInfo constructor by position, with ints at 0, 1
		// and 4 and strings at 2 and 3.
		Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(provinceId),String.valueOf(type)});
		while(cursor.moveToNext()){
			 ProvinceInfo p=new ProvinceInfo(cursor.getInt(0),cursor.getInt(1),cursor.getString(2), cursor.getString(3), cursor.getInt(4));
			listItem.add(p);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return listItem;
	}
    /**
     * 查询类型不等于指定类型的所有线路
     * @param type
     * @return
     */
    public List<Map<String, Object>> listLineByType(int type){
    	// The ids from listOrder are used only as a key set to set the order flag on each row.
    	Map<Integer, Object> cache=listOrder();
    	List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
    	SQLiteDatabase db=dbHelper.getReadableDatabase();
    	Cursor cursor=db.rawQuery("select id,mileage,name,lineNo,type,city from line where type!=?", new String[]{String.valueOf(type)});
    	while(cursor.moveToNext()){
    		Map<String, Object> map=new HashMap<String, Object>();
    		map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			// True when this line id appears as lineId or mainId in any user_line row.
			map.put("order",cache.containsKey(cursor.getInt(0)));
			listItem.add(map);
    	}
    	if(cursor!=null){
    		cursor.close();
    	}
    	if(db!=null){
    		db.close();
    	}
    	return listItem;
    }
    
    public Map<Integer, Object> listOrder(){
    	// Every value is null, so the map serves only as a set of ids.
    	Map<Integer, Object> result=new HashMap<Integer, Object>();
    	SQLiteDatabase db=dbHelper.getReadableDatabase();
    	Cursor cursor=db.rawQuery("select lineId,mainId from user_line", null);
    	while(cursor.moveToNext()){
    		int id=cursor.getInt(0);
    		int mainId=cursor.getInt(1);
    		// Zero ids are skipped. For example, rows (12, 0) and (15, 12) give the keys {12, 15}.
    		if(id!=0){
    			result.put(id, null);
    		}
    		if(mainId!=0){
    			result.put(mainId, null);
    		}
    	}
    	if(cursor!=null){
    		cursor.close();
    	}
    	if(db!=null){
    		db.close();
    	}
    	return result;
    }
    
	/**
	 * 查询线路
	 * @param startCity
	 * @param endCity
	 * @return
	 */
	public List<Map<String, Object>> findLine(String startCity, String endCity){
		List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String sql = " SELECT * FROM line ";
		String[] args=null;
		// The filter is added when either city is non-empty. An empty one becomes the pattern %%,
		// which matches any non-null allCitys, so ("A", "") finds lines whose allCitys contains A.
		// When both cities are empty, args stays null and every line is returned.
		if(!"".equals(startCity)||!"".equals(endCity)){
			sql += "WHERE allCitys LIKE  ? and allCitys like ?";
			args=new String[]{"%"+startCity+"%","%"+endCity+"%"};
		}
		Cursor cursor=db.rawQuery(sql, args);
		while(cursor.moveToNext()){
			Map<String, Object> map =new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			map.put("parentId",cursor.getInt(7));
			listItem.add(map);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return listItem;
	}
	/**
	 * 查询线路
	 * @param key
	 * @return
	 */
	public List<Map<String, Object>> findLine(String key){
		Map<Integer, Object> cache=listOrder();
		List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String sql="select * from line where name like ? or lineNo like ? or allCitys like ?";
		// The same pattern is bound three times, so a line matches when its name, lineNo or
		// allCitys contains key.
		String pattern="%"+key+"%";
		Cursor cursor=db.rawQuery(sql, new String[]{pattern,pattern,pattern});
		while(cursor.moveToNext()){
			Map<String, Object> map =new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("mileage", cursor.getInt(1));
			map.put("name",cursor.getString(2));
			map.put("lineNo",cursor.getString(3));
			map.put("type",cursor.getInt(4));
			map.put("city",cursor.getString(5));
			map.put("parentId",cursor.getInt(7));
			map.put("order",cache.containsKey(cursor.getInt(0)));
			listItem.add(map);
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return listItem;
	}
	/**
	 * 根据线路查询POI兴趣点
	 * @param lineId
	 * @param type
	 * @param max
	 * @return
	 */
	public  synchronized List<Map<String, Object>> findLinePointByType(int lineId,int type,int max){
		List<Map<String, Object>> listItem=new ArrayList<Map<String,Object>>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String sql="select id,title,type,latitude,longitude,lineName,description,phone,lineNo from line_point where lineId=? ";
		// type and max are ints joined directly into the SQL, and only lineId is bound. At most
		// max rows are returned whose type differs from type, and in SQLite a negative limit means
		// no limit.
		sql+=" and type!="+type;
		sql+=" limit "+max;
		Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(lineId)});
		try{
		while(cursor.moveToNext()){
			Map<String, Object> map =new HashMap<String, Object>();
			map.put("id",cursor.getInt(0));
			map.put("title",cursor.getString(1));
			map.put("type",cursor.getInt(2));
			map.put("latitude",cursor.getDouble(3));
			map.put("longitude",cursor.getDouble(4));
			map.put("lineName",cursor.getString(5));
			map.put("description",cursor.getString(6));
			map.put("phone",cursor.getString(7));
			map.put("lineNo",cursor.getString(8));
			listItem.add(map);
		}
		}catch(Exception e){
			// On a read error the rows copied so far are still returned.
			e.printStackTrace();
			cursor=null;
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db!=null){
			db.close();
		}
		return listItem;
	}
	/**
	 * 查询附近服务点列表
	 */
	public List<Map<String, Object>> findLinePoint(int type, int distance, double lat,
			double lng) {
		List rset=null;
		try {
			 // Type 0 is sent as category -1; every other type is passed through unchanged, unlike
			 // in findLinePointMap.
			 if(type==0) type=-1;
			String url="http://v2.highway.example/i/nearbyServicesList?lat="+lat+"&lng="+lng;
			url+="&category="+type;
			url+="&distance="+distance;
			Log.i("url", url);
			 // readJson2Map gets the full request URL. A null map returns null; otherwise the
			 // results entry is returned as a raw List, which is null if that entry is absent or
			 // if any exception occurs.
			 Map<String, Object> map=JacksonUtil.readJson2Map(url);
			 if(map==null){
				 return null;
			 }
			 rset =(List) map.get("results");
		} catch (Exception e) {
			e.printStackTrace();
			rset=null;
		}
		return rset;
	}
	
	/**
	 * 查询附近服务点，类型先映射为服务端的分类编号
	 */
	public Map<String, Object> findLinePointMap(int type, int distance, double lat,
			double lng) {
		// Local type codes are remapped to server categories in this order: 0 to -1, 5 to 8, 4 to
		// 5, 6 to 9. Because the check for 5 comes before the check for 4, an input of 4 ends as 5
		// and not 8.
		if(type==0) type=-1;
		if(type==5) type=8;
		if(type==4) type=5;
		if(type==6) type=9;
		Map<String, Object> rset=null;
		try {
			
			String url="http://v2.highway.example/i/nearbyServicesList?lat="+lat+"&lng="+lng;
			url+="&category="+type;
			url+="&distance="+distance;
			 // Returns the whole parsed response map, unlike findLinePoint, which extracts
			 // results; any exception yields null.
			 rset=JacksonUtil.readJson2Map(url);
		} catch (Exception e) {
			e.printStackTrace();
			rset=null;
		}
		return rset;
	}

	/**
	 * Reads columns 0 through 7 of the current row by position, including column 6 as a string, so
	 * the query must select the full line row in its stored column order.
	 */
	private Line getLineByCursor(Cursor cursor) {
		return new Line(cursor.getInt(0), cursor.getInt(1),cursor.getString(2), cursor.getString(3), cursor.getInt(4),cursor.getString(5), cursor.getString(6), cursor.getInt(7));
	}
}
