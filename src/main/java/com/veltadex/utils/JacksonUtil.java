/*
 * Fetches JSON by HTTP POST and turns it into maps, lists and model objects. It also looks up
 * coordinates and addresses from geocoding services. Each request builds its own DefaultHttpClient
 * and sets a "k" header from Security.encrypt(). On the normal path, the client's connection
 * manager is shut down once the body is read, so requests share no connection state. The fetchers
 * readJson2List, readJson2Map and getUrlString feed parsers such as readJson, and the json2*
 * methods map the resulting List<Map> entries field by field into LineEvent, Weibo and
 * LineWeather. Failures surface in mixed ways: some methods throw, while others return null, 0, 1
 * or an empty string.
 */
package com.veltadex.utils;

import com.veltadex.pojo.LineEvent;
import com.veltadex.pojo.LineWeather;
import com.veltadex.pojo.Weibo;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

/**
 * Jackson Json处理工具类
 *
 */
public class JacksonUtil {
	
	public static String cookies = null;

	/**
	 * Json数据转换为List<Map<String,Object>>
	 * @param url
	 */
	public static List<Map<String, Object>> readJson2List(String url) throws Exception {
		// Stays null when the status isn't 200 or the body is empty, so callers must check for
		// null. A non-empty body that isn't a JSON array makes readValue throw out of this method.
		List<Map<String, Object>> ret = null;
		HttpClient client = new DefaultHttpClient();  
        HttpPost post = new HttpPost(url); 
        post.setHeader("k", Security.encrypt());
        HttpResponse res = client.execute(post);
        if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String retSrc = EntityUtils.toString(res.getEntity());
            if(!"".equals(retSrc)){
            	ObjectMapper mapper = new ObjectMapper();
                ret = mapper.readValue(retSrc, List.class);
            }
        }
        client.getConnectionManager().shutdown();
        return ret;
	}
	
	/**
	 * Expects a JSON array whose first element holds a "count" field; for example,
	 * [{"count":"12"}] gives 12. String.valueOf lets the count arrive either as a JSON number or
	 * as a string. A non-200 status or an empty body returns 0. An unparseable body makes readJson
	 * return null, and then data.get(0) throws, as it also does for an empty array.
	 */
	public static int readCount(String url) throws Exception{
		int count = 0;
		HttpClient client = new DefaultHttpClient();  
        HttpPost post = new HttpPost(url); 
        post.setHeader("k", Security.encrypt());
        HttpResponse res = client.execute(post);
        if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String retSrc = EntityUtils.toString(res.getEntity());
            if(!"".equals(retSrc)){
            	List<Map<String, Object>> data = readJson(retSrc);
            	Map<String, Object> map = data.get(0); 
            	count  = Integer.parseInt(String.valueOf(map.get("count")));
            }
        }
        client.getConnectionManager().shutdown();
        return count;
	}
	
	/**
	 * Json数据转换为Map<String,Object>
	 * @param url
	 */
	public static Map<String, Object> readJson2Map(String url) throws Exception {
		// Null unless the status is 200 and the body is non-empty. The body must be a JSON object,
		// or readValue throws.
		Map<String, Object> ret = null;
		HttpClient client = new DefaultHttpClient();  
        HttpPost post = new HttpPost(url); 
        post.setHeader("k", Security.encrypt());
        HttpResponse res = client.execute(post);
        if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String retSrc = EntityUtils.toString(res.getEntity());
            if(!"".equals(retSrc)){
            	ObjectMapper mapper = new ObjectMapper();
            	ret = mapper.readValue(retSrc, Map.class);
            }
        }
        client.getConnectionManager().shutdown();
        return ret;
	}
	
	/**
	 * Json数据转换为List<Map<String,Object>>
	 * @param json
	 */
	public static List<Map<String, Object>> readJson(String json){
		// Null, empty and malformed input all return null, so callers cannot tell "nothing" from
		// "unparseable".
		List<Map<String, Object>> ret = null;
		if(json != null && !"".equals(json)){
			try{
				ObjectMapper mapper = new ObjectMapper();
				ret = mapper.readValue(json, List.class);
			}catch(Exception e){
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * 封装为LineEvent
	 * @param datas
	 * @return
	 * @throws Exception
	 */
	public static List<LineEvent> json2LineEvent(List<Map<String, Object>> datas) throws Exception{
		// A null list gives null, and an empty list gives an empty list. Each element goes through
		// the single-map overload in order, so one bad entry throws and discards the whole batch.
		List<LineEvent> list = null;
		if(datas == null){
			return null;
		}else{
			list = new ArrayList<LineEvent>();
			Map<String, Object> map = null;
			for(int i=0;i<datas.size();i++){
				map = datas.get(i);
				list.add(json2LineEvent(map));
			}
		}
		return list;
	}

	/**
	 * 封装为LineEvent
	 * @param map
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public static LineEvent json2LineEvent(Map<String, Object> map) throws Exception{
		// id, level, x and y are cast to String, so the feed must send them as JSON strings; a
		// JSON number there throws ClassCastException. A missing id defaults to 0, but an empty id
		// string fails in parseInt.
		String id_s = (String) map.get("id");
		Integer id = 0;
		if(id_s != null){
			id = Integer.parseInt(id_s);
		}
		String title = (String) map.get("title");
		String level_t = (String) map.get("level");
		Integer level = 0;
		if(level_t != null && !"".equals(level_t)){
			level = Integer.parseInt(level_t);
		}
		// trafficTip, blockSections, exceptionReason and pubTime are required, because a missing
		// key gives null and toString then throws NullPointerException. blockedTime and
		// expectedRecoveryTime are looked up only when the key exists and otherwise stay null.
		String trafficTip = map.get("trafficTip").toString();
		
		String blockedTime = null;
		if(map.containsKey("blockedTime")){
			blockedTime = map.get("blockedTime").toString();
		}
		
		String blockSections = map.get("blockSections").toString();
		String exceptionReason = map.get("exceptionReason").toString();
		// Replaces this one exact reason string with a shorter label before it is stored. Any
		// other reason passes through unchanged.
		if("重大社会活动".equals(exceptionReason)){
			exceptionReason = "社会活动";
		}
		
		String expectedRecoveryTime = null;
		if(map.containsKey("expectedRecoveryTime")){
			expectedRecoveryTime = map.get("expectedRecoveryTime").toString();
		}
		
		String pubTime = map.get("pubTime").toString();
		String provinceId = (String) map.get("provinceId");
		String source = (String) map.get("source");
		// Coordinates default to 0.0 when they are missing or empty. For example, x "116.4" gives
		// 116.4, and x "" keeps 0.0.
		Double x = 0d;
		Double y = 0d;
		if(((String) map.get("x")) != null && !"".equals(((String) map.get("x")))){
			x = Double.valueOf(((String) map.get("x")));
		}
		if(((String) map.get("y")) != null && !"".equals(((String) map.get("y")))){
			y = Double.valueOf(((String) map.get("y")));
		}
		LineEvent lineEvent = new LineEvent(id, title, level, trafficTip, blockedTime, blockSections, exceptionReason, pubTime, provinceId, expectedRecoveryTime, source, x, y);
		return lineEvent;
	}
	
	/**
	 * 封装为Weibo
	 * @param datas
	 * @return
	 * @throws ParseException
	 */
	public static List<Weibo> json2Weibo(List<Map<String, Object>> datas) throws ParseException {
		// Follows the same null-in, null-out and element-by-element rules as json2LineEvent, with
		// content and pubTime required. The last constructor argument is the current time
		// formatted by Constant.sim, not a value from the feed.
		List<Weibo> list = null;
		if(datas == null){
			return null;
		}else{
			list = new ArrayList<Weibo>();
			for(int i=0;i<datas.size();i++){
				Map<String, Object> map = datas.get(i);
				String id_s = (String) map.get("id");
				Integer id = 0;
				if(id_s != null){
					id = Integer.parseInt(id_s);
				}
				String sinaId = (String) map.get("sinaId");
				String content = map.get("content").toString();
				String pubTime = map.get("pubTime").toString();
				Weibo weibo = new Weibo(id, content, pubTime, sinaId, Constant.sim.format(new Date()));
				list.add(weibo);
			}
		}
		return list;
	}
	
	/**
	 * 封装为LineWeather
	 * @param datas
	 * @return
	 * @throws ParseException
	 */
	public static List<LineWeather> json2LineWeather(List<Map<String, Object>> datas) throws ParseException {
		List<LineWeather> list = null;
		if(datas == null){
			return null;
		}else{
			list = new ArrayList<LineWeather>();
			for(int i=0;i<datas.size();i++){
				Map<String, Object> map = datas.get(i);
				String id_s = (String) map.get("id");
				Integer id = 0;
				if(id_s != null){
					id = Integer.parseInt(id_s);
				}
				String level_t = (String) map.get("level");
				Integer level = 0;
				if(level_t != null && !"".equals(level_t)){
					level = Integer.parseInt(level_t);
				}
				String weather = map.get("weather").toString();
				// The feed's createTime becomes the object's publish time. weather, createTime and
				// cityName are all required, and a missing one throws NullPointerException.
				String pubTime = map.get("createTime").toString();
				String cityName = map.get("cityName").toString();
				// The fourth argument is the current time formatted by Constant.sim, read
				// separately for each element.
				LineWeather lineWeather = new LineWeather(id, pubTime, weather, Constant.sim.format(new Date()), level, cityName);
				list.add(lineWeather);
			}
		}
		return list;
	}
	
	/**
	 * Http post提交
	 * @param params
	 * @param isOrder
	 * @return 0 成功, 1 失败
	 */
	public static Integer post(List<NameValuePair> params, boolean isOrder){
		// isOrder chooses between the order-notification and cancel-notification endpoints, and
		// params are form-encoded as UTF-8. The call returns 0 only when the body is exactly
		// "success", with case mattering and no trimming. Any other body, and any exception,
		// returns 1.
		try{
			String url = isOrder ? "http://api.highway.example/i/orderNotificationWithProvince" : "http://api.highway.example/i/cancelNotification";
			HttpClient client = new DefaultHttpClient();   
			HttpPost post = new HttpPost(url);   
			post.setHeader("k", Security.encrypt());
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));   
			HttpResponse response = client.execute(post);   
			String ret = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			return (ret != null && "success".equals(ret))? 0 : 1;
		}catch(Exception e){
			e.printStackTrace();
			return 1;
		}
	}
	
	/**
	 * Http post提交
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String post(String url, List<NameValuePair> params) throws Exception {   
        // Unlike the boolean overload, this returns the raw response body whatever the HTTP
        // status, and it lets exceptions propagate to the caller.
        HttpClient client = new DefaultHttpClient();   
        HttpPost post = new HttpPost(url);
        post.setHeader("k", Security.encrypt());
		post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		HttpResponse response = client.execute(post);
		String ret = EntityUtils.toString(response.getEntity()); 
		client.getConnectionManager().shutdown();
		return ret;
	}		
		
	/**
	 * 从地址获取经纬度的方法
	 * @param city
	 * @return
	 */
	public static Map<String, Object> getLocalByCity(String city) {
		// The city is URL-encoded as UTF-8 before it goes into the query. The method returns the
		// "location" map of the first entry in "results". An empty body from getUrlString, bad
		// JSON, no results or a missing key are all swallowed and yield null.
		Map<String, Object> loc = null;
		try {
			String json_url = "http://maps.googleapis.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(city, "UTF-8") + "&sensor=false";
			String json = getUrlString(json_url);
			ObjectMapper mapper = new ObjectMapper();

			TypeReference<Map<String, Object>> typeref = new TypeReference<Map<String, Object>>() {};
			Map<String, Object> response = mapper.readValue(json, typeref);
			List<Map<String, Object>> datas = (List<Map<String, Object>>) response.get("results");
			Map<String, Object> map = (Map<String, Object>) datas.get(0).get("geometry");
			loc = (Map<String, Object>) map.get("location");
		} catch (Exception e) {
		}
		return loc;
	}
	
	/**
	 * 根据经纬度获取城市地址
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getCityByLatLng(double latitude, double longitude){
		// Reads result.addressComponent.city from the reverse-geocoding reply, with latitude
		// placed before longitude in the location parameter. Any missing key or parse error gives
		// null.
		String city = null;
		try{
			String uriAPI = String.format("http://api.map.baidu.com/geocoder?output=json&location=%s,%s", latitude, longitude);
			String json = getUrlString(uriAPI);
			JSONObject json_t = new JSONObject(json);
			city = json_t.getJSONObject("result").getJSONObject("addressComponent").getString("city");
			//去掉"市"
			if(city != null && city.indexOf("市") > 0){
				// The guard needs the first occurrence of the suffix character to sit after index
				// 0, so a name that starts with it is left whole. When the guard passes, replace
				// removes every occurrence, not only a trailing one.
				city = city.replace("市", "");
			}
		}catch(Exception e){
			city = null;
		}
		return city;
	}
	
	/**
	 * 根据经纬度获取城市地址
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Map<String, String> getAddressBaiDuByLatLng(double latitude, double longitude){
		// Fills "address" from formatted_address, "city" with the suffix stripped as in
		// getCityByLatLng, and "info" as the raw city, a space and the district. Any missing field
		// or parse error prints the trace and returns null, even if some entries were already put.
		Map<String, String> map = null;
		try{
			String uriAPI = String.format("http://api.map.baidu.com/geocoder?output=json&location=%s,%s", latitude, longitude);
			String json = getUrlString(uriAPI);
			JSONObject json_t = new JSONObject(json);
			map = new HashMap<String, String>();
			map.put("address", json_t.getJSONObject("result").getString("formatted_address"));
			
			JSONObject addressComponent = json_t.getJSONObject("result").getJSONObject("addressComponent");
			String city = addressComponent.getString("city");
			//去掉"市"
			if(city != null && city.indexOf("市") > 0){
				city = city.replace("市", "");
			}
			map.put("city", city);
			// Reads city again from the JSON, so "info" keeps the suffix that the "city" entry
			// lost.
			map.put("info", addressComponent.getString("city") + " " + addressComponent.getString("district"));
		}catch(Exception e){
			e.printStackTrace();
			map = null;
		}
		return map;
	}

	/**
	 * 根据经纬度获取城市地址
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAddressByLatLng(double latitude, double longitude){
		// Returns null for an empty body, a parse failure or a status other than "OK". Otherwise
		// it returns a map whose three entries all come from the first result.
		Map<String, String> returnMap = null;
		String url = String.format(
				"http://ditu.google.cn/maps/api/geocode/json?sensor=true&language=zh_CN&latlng=%s,%s", 
				latitude, 
				longitude);
		try{
			String json = getUrlString(url);
			if(json == null || "".equals(json)){
				return null;
			}
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> retMap = mapper.readValue(json, Map.class);
			if(retMap != null && "OK".equals(retMap.get("status"))){
				String address = "";
				returnMap = new HashMap<String, String>();

				// If the results list is empty, get(0) throws; the catch then returns the map
				// allocated above, which is still empty.
				List<Map<String, Object>> results = (List<Map<String, Object>>)retMap.get("results");
				/**
				 * address key only matched one result
				 */
				if(results != null && results.size() >= 0){
					// Removes the country name and all spaces from the first formatted address. It
					// then cuts the string at the postcode label when that label appears after
					// index 0.
					address =  ((String) results.get(0).get("formatted_address")).replace("中国", "").replace(" ", "");
					int postcodeIndex = address.indexOf("邮政编码");
					if(postcodeIndex > 0){
						address = address.substring(0, postcodeIndex);
					}
				}
				returnMap.put("address", address);
				
				/**
				 * address key only matched one result
				 */
				if(results.size() >= 0){
					//地址对象
					List<Map<String, Object>> address_components = (List<Map<String, Object>>) results.get(0).get("address_components");
					// "city" is the long_name of the third address component. With two or fewer
					// components, it falls back to the address string built above.
					if(address_components.size() > 2){
						address = (String) address_components.get(2).get("long_name");
					}
				}
				returnMap.put("city", address);
				
				/**
				 * address key only matched one result
				 */
				if(results.size() >= 0){
					//地址对象
					List<Map<String, Object>> address_components = (List<Map<String, Object>>) results.get(0).get("address_components");
					if(address_components.size() >= 0){
						address = (String) address_components.get(0).get("long_name");
					}
					if(address_components.size() > 1){
						address += (String) address_components.get(1).get("long_name");
					}
				}
				// "info" joins the first two component names with no separator, or is the only one.
				returnMap.put("info", address);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnMap;
	}
    
	/**
	 * 从url获取字符串
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String getUrlString(String url) throws Exception {
		// Sends a POST with the "k" header, not a GET. The cookie policy is set on a client that
		// is thrown away after this one call. The body is returned only on status 200; any other
		// status or exception gives "", so callers that parse the result must handle an empty
		// string.
		String retSrc = "";
		try{
			HttpClient client = new DefaultHttpClient();  
			HttpClientParams.setCookiePolicy(client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);  
			HttpPost post = new HttpPost(url); 
			post.setHeader("k", Security.encrypt());
			HttpResponse res = client.execute(post);
			if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				retSrc = EntityUtils.toString(res.getEntity());
			}
			client.getConnectionManager().shutdown();
		}catch(Exception e){
			e.printStackTrace();
			retSrc = "";
		}
		return retSrc;
	}

	/**
	 * 根据url得到list
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, Object>> readTxt2List(String url) throws Exception {
		// There is no empty check, so when getUrlString returns "", readValue throws and the
		// exception reaches the caller, unlike in readJson.
		ObjectMapper mapper = new ObjectMapper();
		String content = getUrlString(url);
		return mapper.readValue(content, List.class);
	}
	
}
