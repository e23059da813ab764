/*
 * Static helpers for an Android app around highway routes. They cover UI feedback, network calls
 * (route lookup, photo and voice upload, version check), image scaling, date labels, a polyline
 * decoder, watermark rendering and a two-stage 3D flip between views. Route data flows from
 * getLineInfo, whose "points" string is meant for decodePoly. Watermarks follow a fixed chain:
 * getWaterBitmap asks each private getWaterFontN for a laid-out list of WaterFont items on a
 * 640x640 canvas, then hands each list to createBitmap. The flip chains applyRotation to
 * DisplayNextView to SwapViews, so the second half starts only after the first ends. Shared state
 * is limited to the preferences file and the app's own files.
 */
package com.veltadex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.R;
import com.veltadex.pojo.LinePoint;
import com.veltadex.pojo.WaterFont;
import com.amap.mapapi.core.GeoPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具类
 */
public class Util {

	/**
	 * Posting to the UI thread lets worker threads, such as those running the uploads below, call
	 * this directly; the toast uses the custom R.layout.toast view and is centred on screen.
	 */
	public static void showToast(final Activity activity, final String content) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 每次在UI线程上新建视图，不改正在显示的提示，也不留住旧的activity
				View tv = activity.getLayoutInflater().inflate(R.layout.toast, null);
				TextView message = (TextView) tv.findViewById(R.id.message);
				message.setText(content);
				Toast toast = new Toast(activity);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(tv);
				toast.show();
			}
		});
	}

	/**
	 * Copies a bundled image once to a fixed path on external storage and returns that path, or
	 * null if the copy failed; once the file exists, later calls return the path without rereading
	 * or checking its contents. clazz only serves to locate the resource through
	 * getResourceAsStream.
	 */
	@SuppressWarnings("rawtypes")
	public static String getSharePic(Class clazz) {
		File fileDir = new File("/sdcard/gaosu/pic");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		File file = new File("/sdcard/gaosu/pic/gaosu_share.png");
		String picPath = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
				// The 1 KB loop below runs until read returns -1, so a resource of any size is
				// copied completely.
				InputStream inputStream = clazz.getResourceAsStream("/res/drawable-hdpi/share_weibo.png");
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int count;
				while (true) {
					count = inputStream.read(buf);
					if (count == -1)
						break;
					fileOutputStream.write(buf, 0, count);
				}
				inputStream.close();
				fileOutputStream.close();
			}
			picPath = "/sdcard/gaosu/pic/gaosu_share.png";
		} catch (Exception e) {
			e.printStackTrace();
			// 没拷完的空文件不留下，下次重新拷贝
			file.delete();
		}

		return picPath;
	}

	/**
	 * 是否进行自动播报
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getAutoRead(Activity context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The value defaults to true, so automatic reading is on until the user turns it off.
		return sp.getBoolean(context.getString(R.string.preference_key_tts_read), true);
	}

	/**
	 * Resource names are lowercase, so the name is lowercased first; "ME_1_1" resolves like
	 * "me_1_1". getIdentifier returns 0 when no drawable by that name exists, which callers must
	 * treat as "no image".
	 */
	public static int getResId(Context context, String resName) {
		ApplicationInfo app = context.getApplicationInfo();
		return context.getResources().getIdentifier(resName.toLowerCase(), "drawable", app.packageName);
	}

	/**
	 * 判断是否是wifi连接
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null and the result is false.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 得到路线信息
	 * 
	 * @param local
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> getLineInfo(String local, String address) throws Exception {
		// Only the destination is URL-encoded; local is inserted as given, so callers pass it in a
		// URL-safe form such as "lat,lng".
		address = URLEncoder.encode(address, "UTF-8");
		String url = "http://ditu.google.cn/maps/api/directions/json?" + "origin=" + local + "&destination=" + address + "&sensor=false";

		Map<String, Object> result = null;
		String strResult = null;
		try {
			// Any fetch failure returns null (result is still null here), the same as a non-OK
			// status below.
			strResult = JacksonUtil.getUrlString(url);
		} catch (Exception e) {
			return result;
		}

		JSONObject jsonObject = new JSONObject(strResult);
		if ("OK".equals(jsonObject.get("status"))) {
			// Only the first route, and below only its first leg, is read; alternatives are
			// ignored.
			jsonObject = jsonObject.getJSONArray("routes").getJSONObject(0);
		} else {
			return null;
		}

		JSONArray steps = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
		Map<String, Integer[]> map = new HashMap<String, Integer[]>();

		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = (JSONObject) steps.get(i);
			JSONObject start_location = step.getJSONObject("start_location");
			String html_instructions = step.get("html_instructions").toString();

			// The step distance value is in metres, so the test below keeps steps of 5000 m or
			// more.
			Integer distance = Integer.parseInt(step.getJSONObject("distance").get("value").toString());

			// >=5km
			if (distance / 1000.0 >= 5) {
				double citylat = start_location.getDouble("lat");
				double citylng = start_location.getDouble("lng");
				// The city lookup runs for every long step before the road-number match, so each
				// qualifying step costs one more remote call even when no number is found.
				String city = JacksonUtil.getCityByLatLng(citylat, citylng);

				// group() returns the whole match, letter included, for example "G15" from the
				// step instructions; the key then becomes "G15-" plus the city.
				Pattern regex = Pattern.compile("[G||S]([0-9]+)");
				Matcher matcher = regex.matcher(html_instructions);
				// 找到高速号
				if (matcher.find()) {
					String lineNo = matcher.group() + "-" + city;
					// A repeated road number in the same city keeps its first step only. For
					// example, step 3 of 12000 m on G15 gives {3, 12000}, and a later G15 step in
					// that city is skipped.
					if (!map.containsKey(lineNo)) {
						Integer[] val = new Integer[] { i, distance };
						map.put(lineNo, val);
					}
				}
			}
		}

		ArrayList<Map.Entry<String, Integer[]>> sort = new ArrayList<Map.Entry<String, Integer[]>>(map.entrySet());
		Collections.sort(sort, new Comparator<Map.Entry<String, Integer[]>>() {
			@Override
			public int compare(Map.Entry<String, Integer[]> o1, Map.Entry<String, Integer[]> o2) {
				// Sorting by the stored step index puts the entries in driving order, since
				// HashMap iteration order is arbitrary.
				return o1.getValue()[0] > o2.getValue()[0] ? 1 : -1;
			}
		});

		if (jsonObject != null) {
			result = new HashMap<String, Object>();
			// distance and duration are the leg's human-readable text values, while points is the
			// route's encoded overview polyline, which decodePoly turns into coordinates.
			result.put("distance", jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").get("text").toString());
			result.put("duration", jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("duration").get("text").toString());
			result.put("points", jsonObject.getJSONObject("overview_polyline").get("points").toString());
			result.put("data", sort);
		}

		return result;
	}

	/**
	 * 上传文件
	 * 
	 * @param filepath
	 * @param sinaId
	 * @param uuid
	 * @param lineId
	 * @param lat
	 * @param lng
	 * @param address
	 * @param content
	 * @return
	 */
	public static int uploadFile(String filepath, String sinaId, String uuid, int lineId, double lat, double lng, String address, String content) {
		// Returns the HTTP status code from executeMethod, or 0 when building or sending the
		// request throws; callers compare it with 200 to detect success.
		int status = 0;
		PostMethod filePost = new PostMethod("http://v2.app.example/i/saveUserPhotoEvent");
		try {
			Part[] parts = new Part[8];
			parts[0] = new StringPart("weiboId", sinaId);
			parts[1] = new StringPart("uuid", uuid);

			// 要上传的文件
			try {
				parts[2] = new FilePart("pic", new File(filepath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			parts[3] = new StringPart("lat", String.valueOf(lat));
			parts[4] = new StringPart("lng", String.valueOf(lng));
			parts[5] = new StringPart("lineId", String.valueOf(lineId));

			// address and content get UTF-8 so Chinese text reaches the server intact; the other
			// parts keep the library's default charset.
			StringPart add = new StringPart("address", address);
			add.setCharSet("utf-8");
			parts[6] = add;

			StringPart con = new StringPart("content", content);
			con.setCharSet("utf-8");
			parts[7] = con;

			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
			// The "k" header carries whatever Security.encrypt returns; checkVersion sends the
			// same header.
			filePost.setRequestHeader("k", Security.encrypt());

			HttpClient client = new HttpClient();
			// 5秒连接超时
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
			status = client.executeMethod(filePost);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// releaseConnection runs in finally so the connection is released on success and
			// failure alike.
			filePost.releaseConnection();
		}

		return status;
	}

	/**
	 * 上传音频文件
	 * 
	 * @param filepath
	 * @param sinaId
	 * @param uuid
	 * @param lineId
	 * @param lat
	 * @param lng
	 * @param time
	 * @param address
	 * @return
	 */
	public static int uploadFile(File filepath, String sinaId, String uuid, int lineId, double lat, double lng, String time, String address) {
		// Same flow as the photo upload, but with a File argument, a separate endpoint, "sinaId"
		// instead of "weiboId", the file under "voice" and a "voiceTime" part where the photo has
		// "content".
		int status = 0;
		PostMethod filePost = new PostMethod("http://v2.app.example/i/saveUserVoiceEvent");
		try {
			Part[] parts = new Part[8];
			parts[0] = new StringPart("sinaId", sinaId);
			parts[1] = new StringPart("uuid", uuid);

			// 要上传的文件
			try {
				parts[2] = new FilePart("voice", filepath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			parts[3] = new StringPart("lat", String.valueOf(lat));
			parts[4] = new StringPart("lng", String.valueOf(lng));
			parts[5] = new StringPart("lineId", String.valueOf(lineId));

			StringPart add = new StringPart("address", address);
			add.setCharSet("utf-8");
			parts[6] = add;

			StringPart voiceTime = new StringPart("voiceTime", time);
			parts[7] = voiceTime;

			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
			filePost.setRequestHeader("k", Security.encrypt());

			HttpClient client = new HttpClient();
			// 5秒连接超时
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
			status = client.executeMethod(filePost);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			filePost.releaseConnection();
		}

		return status;
	}

	/**
	 * 压缩图片
	 * 
	 * @param sourcePath
	 * @param newPath
	 */
	public static void compressImage(String sourcePath, String newPath) {
		// Rewrites the whole image as JPEG at quality 50 without changing its pixel size; the
		// output file is closed by try-with-resources.
		Bitmap image = BitmapFactory.decodeFile(sourcePath);
		try (FileOutputStream out = new FileOutputStream(new File(newPath))) {
			if (image.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes a file scaled down by a power of two, stopping while both sides still reach the
	 * requested width and height, so the result is never smaller than the request when the source
	 * is large enough.
	 */
	public static Bitmap compressImage(String sourcePath, int width, int height) {
		// 防止OOM发生
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds=true检查尺寸
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, options);

		// 计算inSampleSize缩放值
		int outWidth = options.outWidth;
		int outHeight = options.outHeight;
		int inSampleSize = 1;
		// Example: a 3000x2000 source and a 640x480 target give 1500x1000 (size 2), then 750x500
		// (size 4), then stop because 375 < 640, so inSampleSize is 4.
		while (outWidth / 2 >= width && outHeight / 2 >= height) {
			outWidth /= 2;
			outHeight /= 2;
			inSampleSize *= 2;
		}
		Log.i("image", "inSampleSize=" + inSampleSize);
		options.inSampleSize = inSampleSize;

		// The first decode only filled outWidth and outHeight; turning the flag off makes this
		// second decode return real pixels.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(sourcePath, options);
	}

	/**
	 * week
	 * 
	 * @param stringDate
	 * @return
	 */
	public static String getWeek(String stringDate) {
		// Returns "今天" for today's date, "周" plus a weekday character for any other parseable
		// date, and the input unchanged when it cannot be parsed.
		Date date = null;
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = sdf.parse(stringDate);
			// Today is formatted and reparsed so both sides are midnight of their day, making
			// equal dates compare equal regardless of the current time.
			String str = sdf.format(new Date());
			long date1 = sdf.parse(str.trim()).getTime();
			long date2 = sdf.parse(stringDate.trim()).getTime();
			if (date1 == date2) {
				return "今天";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 无法解析的日期原样返回
			return stringDate;
		}
		String week = "周";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int dayForWeek = 0;
		dayForWeek = c.get(Calendar.DAY_OF_WEEK);
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence 1 maps to "日".
		switch (dayForWeek) {
		case 1:
			week = week + "日";
			break;
		case 2:
			week = week + "一";
			break;
		case 3:
			week = week + "二";
			break;
		case 4:
			week = week + "三";
			break;
		case 5:
			week = week + "四";
			break;
		case 6:
			week = week + "五";
			break;
		case 7:
			week = week + "六";
			break;
		}

		return week;
	}

	/**
	 * week
	 * 
	 * @param result
	 * @param num
	 * @return
	 */
	public static String getWeek(String result, int num) {
		// Appends the weekday character of the day num days from now to result; null becomes "周",
		// and getWaterFont5 passes "星期" with 0 for today.
		if (result == null) {
			result = "周";
		}

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, num);

		int dayForWeek = 0;
		dayForWeek = c.get(Calendar.DAY_OF_WEEK);
		switch (dayForWeek) {
		case 1:
			result = result + "日";
			break;
		case 2:
			result = result + "一";
			break;
		case 3:
			result = result + "二";
			break;
		case 4:
			result = result + "三";
			break;
		case 5:
			result = result + "四";
			break;
		case 6:
			result = result + "五";
			break;
		case 7:
			result = result + "六";
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * 上一天的当前时间
	 * 
	 * @return
	 */
	public static String getYesterdayTime() {
		// Calendar.add carries across month and year boundaries, so the same time on the previous
		// day always comes out as a valid date.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(c.getTime());
	}

	/**
	 * 设备ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// The identifier has all dashes removed, so a dashed form and a plain form give the same
		// string.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		// 没有电话功能的设备没有设备号，用ANDROID_ID代替
		if (id == null)
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id.replaceAll("-", "");
	}

	/**
	 * 检查服务器版本号
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String checkVersion(Context context) throws Exception {
		// Performs blocking HTTP, so it must run off the main thread. Returns the server's version
		// string only when it is newer than the installed one; otherwise it returns null.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://m.app.example/v/android.html");

		httpget.setHeader("k", Security.encrypt());
		HttpResponse response = httpclient.execute(httpget);
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String json = EntityUtils.toString(response.getEntity());
			httpclient.getConnectionManager().shutdown();
			// The response body is taken as a bare version string and trimmed before comparing, so
			// a trailing newline does not break parsing.
			if (json != null && !"".equals(json) && compareVersion(json.trim(), Util.getVersion(context)) > 0) {
				return json.trim();
			}
		}

		httpclient.getConnectionManager().shutdown();
		return null;
	}

	// 按数字逐段比较版本号，如1.10比1.9新；本地版本号缺失时按0算
	private static int compareVersion(String server, String local) {
		String[] s = server.split("\\."), l = (local == null ? "0" : local).split("\\.");
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			// Missing segments count as 0, so "1.2.1" is newer than "1.2", and "1.2" equals
			// "1.2.0". A non-numeric segment throws NumberFormatException, which checkVersion
			// passes on.
			int a = i < s.length ? Integer.parseInt(s[i].trim()) : 0;
			int b = i < l.length ? Integer.parseInt(l[i].trim()) : 0;
			if (a != b)
				return a - b;
		}
		return 0;
	}

	/**
	 * app版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		// Returns the installed versionName, or null if the lookup fails; compareVersion treats
		// null as "0".
		String version = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Decodes the encoded polyline format (each value a zigzag-signed delta in 5-bit chunks offset
	 * by 63) into two parallel lists returned as {List<GeoPoint>, List<LinePoint>}. An empty
	 * string gives two empty lists.
	 */
	public static Object[] decodePoly(int lineId, String encoded) {
		final List<GeoPoint> poly = new ArrayList<GeoPoint>();
		List<LinePoint> points = new ArrayList<LinePoint>();

		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int shift = 0;
			int result = 0;

			while (true) {
				// Each character minus 63 carries 5 data bits plus a continuation bit (0x20). For
				// example, 'A' gives 2, which is below 0x20, so the value ends after one
				// character.
				int b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				if (b < 0x20) {
					break;
				}
			}

			// The low bit holds the sign. Result 2 gives +1, and result 1 gives ~0 = -1; the
			// deltas are summed, so each point is relative to the previous one.
			int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			shift = 0;
			result = 0;

			while (true) {
				int b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				if (b < 0x20) {
					break;
				}
			}

			int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lng += dlng;

			// Running totals are in 1e-5 degrees. GeoPoint takes whole microdegrees, so 3850000
			// becomes 38.5 degrees, then 38500000.
			GeoPoint p = new GeoPoint((int) (((double) lat / 1E5) * 1E6), (int) (((double) lng / 1E5) * 1E6));
			poly.add(p);
			points.add(new LinePoint(lineId, 4, lat / 1e5, lng / 1e5));
		}

		return new Object[] { poly, points };
	}

	/**
	 * 生成水印bits
	 * 
	 * @param activity
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @param city
	 * @return
	 */
	public static List<Bitmap> getWaterBitmap(Activity activity, String lineNo, String lineName, String time, String address, String city) {
		// Builds six transparent 640x640 overlays in a fixed order; only style 2 draws the green
		// rounded box, and only style 6 gets the dark bottom band.
		Typeface font = Typeface.createFromAsset(activity.getAssets(), "font/Roboto-Thin.ttf");
		List<Bitmap> marks = new ArrayList<Bitmap>();

		Log.d("MARK", lineNo + "," + lineName + "," + time + "," + address + "," + city);

		// Empty strings stand in for null address and city, because the layout code measures and
		// draws every text item, and a null text would fail there.
		if (address == null) {
			address = "";
		}
		if (city == null) {
			city = "";
		}

		// The logo's intrinsic width lets styles 1, 2, 4 and 6 place it flush right: x = 640 -
		// width - 12 leaves a 12 px margin.
		int width = activity.getResources().getDrawable(R.drawable.androidapp).getIntrinsicWidth();
		marks.add(createBitmap(activity.getResources(), getWaterFont1(width, lineNo, lineName, time, address), 640, 640, false, false));// 1
		marks.add(createBitmap(activity.getResources(), getWaterFont2(width, lineNo, lineName, time, address), 640, 640, false, true));// 2
		marks.add(createBitmap(activity.getResources(), getWaterFont3(lineNo, lineName, time, address, city), 640, 640, false, false));// 3
		marks.add(createBitmap(activity.getResources(), getWaterFont4(width, lineNo, lineName, time, address, city), 640, 640, false, false));// 4
		marks.add(createBitmap(activity.getResources(), getWaterFont5(font, lineNo, lineName, time, address), 640, 640, false, false));// 5
		marks.add(createBitmap(activity.getResources(), getWaterFont6(width, font, lineNo, lineName, time, address), 640, 640, true, false));// 6

		return marks;
	}

	/**
	 * 水印1
	 * 
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @return
	 */
	private static List<WaterFont> getWaterFont1(int imageWidth, String lineNo, String lineName, String time, String address) {
		// Text x/y values are drawText baselines; icon positions are top-left corners. Items that
		// follow other text are placed using rect measurements.
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		List<WaterFont> arr = new ArrayList<WaterFont>();

		WaterFont font = new WaterFont(80, Color.WHITE, lineNo, 20, 560);
		paint.setTextSize(font.getFontSize());
		paint.getTextBounds(font.getText(), 0, font.getText().length(), rect);
		arr.add(font);

		// lineName starts 38 px past the measured road number; a 100 px wide lineNo puts it at x =
		// 138.
		WaterFont font1 = new WaterFont(40, Color.WHITE, lineName, rect.width() + 38, 556);
		arr.add(font1);

		WaterFont font2 = new WaterFont(28, Color.WHITE, time, 20, 610);
		paint.setTextSize(font2.getFontSize());
		paint.getTextBounds(font2.getText(), 0, font2.getText().length(), rect);
		arr.add(font2);

		int width = rect.width();
		// rect now holds the time's bounds, so the red pin sits 30 px after the time and the
		// address 54 px after it, on the same bottom line.
		WaterFont font3 = new WaterFont(R.drawable.point_red, width + 30, 582);
		arr.add(font3);

		WaterFont font4 = new WaterFont(24, Color.WHITE, address, width + 54, 608);
		arr.add(font4);

		WaterFont font5 = new WaterFont(R.drawable.androidapp, 640 - imageWidth - 12, 6);
		arr.add(font5);

		return arr;
	}

	/**
	 * 水印2
	 * 
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @return
	 */
	private static List<WaterFont> getWaterFont2(int imageWidth, String lineNo, String lineName, String time, String address) {
		List<WaterFont> arr = new ArrayList<WaterFont>();
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		WaterFont font = new WaterFont(80, Color.WHITE, lineNo, 25, 602);
		paint.setTextSize(font.getFontSize());
		paint.getTextBounds(font.getText(), 0, font.getText().length(), rect);
		// l is the road number's width plus 10. The name/address line and the time line both start
		// at l + 36, stacked to its right.
		int l = rect.width() + 10;
		arr.add(font);

		WaterFont font1 = new WaterFont(30, Color.WHITE, lineName + " " + address, l + 36, 564);
		arr.add(font1);

		WaterFont font2 = new WaterFont(24, Color.WHITE, time, l + 36, 602);
		arr.add(font2);

		WaterFont font3 = new WaterFont(R.drawable.androidapp, 640 - imageWidth - 12, 12);
		arr.add(font3);

		return arr;
	}

	/**
	 * 水印3
	 * 
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @return
	 */
	private static List<WaterFont> getWaterFont3(String lineNo, String lineName, String time, String address, String city) {
		// Style 3 right-aligns its text. Each item is created with a placeholder x of 640, then
		// moved once its width is known: x = 640 - width - 20 keeps a 20 px right margin.
		List<WaterFont> arr = new ArrayList<WaterFont>();
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		WaterFont font = new WaterFont(R.drawable.androidapp, 12, 12);
		arr.add(font);

		WaterFont font1 = new WaterFont(30, Color.WHITE, lineNo + " " + lineName, 640, 610);
		paint.setTextSize(font1.getFontSize());
		paint.getTextBounds(font1.getText(), 0, font1.getText().length(), rect);
		font1.setX(640 - rect.width() - 20);
		arr.add(font1);

		// right must be captured now, because rect is reused and overwritten by the next
		// measurement.
		int right = rect.width() - 20;

		WaterFont font3 = new WaterFont(R.drawable.point_red, font1.getX() - 30, 582);
		arr.add(font3);

		WaterFont font2 = new WaterFont(30, Color.WHITE, time, 640, 610);
		paint.setTextSize(font2.getFontSize());
		paint.getTextBounds(font2.getText(), 0, font2.getText().length(), rect);
		// The time ends left of the pin. With right = 180 and a 150 px wide time, x = 640 - 180 -
		// 150 - 80 = 230.
		font2.setX(640 - right - rect.width() - 30 - 50);
		arr.add(font2);

		// The city is drawn at 90 px, right-aligned at baseline 560, above the route line.
		WaterFont font4 = new WaterFont(90, Color.WHITE, city, 640, 640);
		paint.setTextSize(font4.getFontSize());
		paint.getTextBounds(font4.getText(), 0, font4.getText().length(), rect);
		font4.setX(640 - rect.width() - 20);
		font4.setY(560);
		arr.add(font4);

		return arr;
	}

	/**
	 * 水印4
	 * 
	 * @param imageWidth
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @param city
	 * @return
	 */
	private static List<WaterFont> getWaterFont4(int imageWidth, String lineNo, String lineName, String time, String address, String city) {
		List<WaterFont> arr = new ArrayList<WaterFont>();
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// logo
		WaterFont font = new WaterFont(R.drawable.androidapp, 640 - imageWidth - 12, 12);
		arr.add(font);

		// The city is converted by CnToSpellUtil and uppercased, then centred: a 300 px wide
		// result gets x = (640 - 300) / 2 = 170.
		WaterFont font1 = new WaterFont(90, Color.WHITE, CnToSpellUtil.cnToSpell(city).toUpperCase(), 640, 560);
		paint.setTextSize(font1.getFontSize());
		paint.getTextBounds(font1.getText(), 0, font1.getText().length(), rect);
		font1.setX((640 - rect.width()) / 2);
		arr.add(font1);

		// The second line joins road number, name and time and is centred the same way.
		WaterFont font2 = new WaterFont(30, Color.WHITE, lineNo + " " + lineName + " " + time, 640, 610);
		paint.setTextSize(font2.getFontSize());
		paint.getTextBounds(font2.getText(), 0, font2.getText().length(), rect);
		font2.setX((640 - rect.width()) / 2);
		arr.add(font2);

		return arr;
	}

	/**
	 * 水印5
	 * 
	 * @param typeface
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @return
	 */
	private static List<WaterFont> getWaterFont5(Typeface typeface, String lineNo, String lineName, String time, String address) {
		// Same layout as style 3, except the time line appends today's weekday and the large top
		// line shows the current HH:mm in the given typeface instead of the city.
		List<WaterFont> arr = new ArrayList<WaterFont>();
		Date date = new Date();
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		WaterFont font = new WaterFont(R.drawable.androidapp, 12, 12);
		arr.add(font);

		WaterFont font1 = new WaterFont(30, Color.WHITE, lineNo + " " + lineName, 640, 610);
		paint.setTextSize(font1.getFontSize());
		paint.getTextBounds(font1.getText(), 0, font1.getText().length(), rect);
		font1.setX(640 - rect.width() - 20);
		arr.add(font1);

		int right = rect.width() - 20;

		WaterFont font3 = new WaterFont(R.drawable.point_red, font1.getX() - 30, 582);
		arr.add(font3);

		// getWeek with "星期" and offset 0 gives today's weekday with that prefix.
		WaterFont font2 = new WaterFont(30, Color.WHITE, time + " " + getWeek("星期", 0), 640, 610);
		paint.setTextSize(font2.getFontSize());
		paint.getTextBounds(font2.getText(), 0, font2.getText().length(), rect);
		font2.setX(640 - right - rect.width() - 30 - 50);
		arr.add(font2);

		WaterFont font4 = new WaterFont(90, Color.WHITE, new SimpleDateFormat("HH:mm").format(date), 640, 640);
		paint.setTextSize(font4.getFontSize());
		paint.getTextBounds(font4.getText(), 0, font4.getText().length(), rect);
		font4.setX(640 - rect.width() - 20);
		font4.setY(560);
		font4.setTypeface(typeface);
		arr.add(font4);

		return arr;
	}

	/**
	 * 水印6
	 * 
	 * @param imageWidth
	 * @param typeface
	 * @param lineNo
	 * @param lineName
	 * @param time
	 * @param address
	 * @return
	 */
	private static List<WaterFont> getWaterFont6(int imageWidth, Typeface typeface, String lineNo, String lineName, String time, String address) {
		// Route and today's date are right-aligned at baselines 620 and 580. The current time is
		// drawn large at the bottom left in the given typeface, and the logo at the top right.
		List<WaterFont> arr = new ArrayList<WaterFont>();
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Date date = new Date();

		WaterFont font = new WaterFont(30, Color.WHITE, lineNo + " " + lineName, 640, 620);
		paint.setTextSize(font.getFontSize());
		paint.getTextBounds(font.getText(), 0, font.getText().length(), rect);
		font.setX(640 - rect.width() - 20);
		arr.add(font);

		WaterFont font1 = new WaterFont(30, Color.WHITE, new SimpleDateFormat("yyyy-MM-dd").format(date), 640, 580);
		paint.setTextSize(font1.getFontSize());
		paint.getTextBounds(font1.getText(), 0, font1.getText().length(), rect);
		font1.setX(640 - rect.width() - 20);
		arr.add(font1);

		WaterFont font2 = new WaterFont(90, Color.WHITE, new SimpleDateFormat("HH:mm").format(date), 14, 622);
		font2.setTypeface(typeface);
		arr.add(font2);

		WaterFont font3 = new WaterFont(R.drawable.androidapp, 640 - imageWidth - 12, 12);
		arr.add(font3);

		return arr;
	}

	/**
	 * Paints each WaterFont on a new transparent ARGB bitmap in list order, so later items draw
	 * over earlier ones. Items with drawableId 0 are text; any other value is a drawable resource
	 * drawn at x/y.
	 */
	private static Bitmap createBitmap(Resources resources, List<WaterFont> fonts, int w, int h, boolean hasBg, boolean drawRound) {
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		if (hasBg) {
			// A semi-transparent black band covers rows 540 to 640 across 640 px, whatever w and h
			// are.
			paint.setColor(Color.parseColor("#a0000000"));
			cv.drawRect(0, 540, 640, 640, paint);
		}

		for (WaterFont font : fonts) {
			if (font.getDrawableId() == 0) {
				// The green box is sized from the first text item only, then the flag is cleared
				// so later items do not draw it again. Its top is 640 - textHeight - 50, so a 58
				// px tall road number gives 532.
				if (drawRound) {
					Rect rect = new Rect();
					paint.setTextSize(font.getFontSize());
					paint.getTextBounds(font.getText(), 0, font.getText().length(), rect);
					RectF rectf = new RectF(12, 640 - rect.height() - 50, (rect.width() + 40), 610);
					paint.setColor(Color.parseColor("#12b35e"));
					cv.drawRoundRect(rectf, 5, 5, paint);
					drawRound = false;
				}
				// 文字
				if (font.getText() != null) {
					// The paint is shared across items, so a typeface once set stays for every
					// later text item in the same bitmap, and the shadow stays on for later icons
					// too.
					paint.setShadowLayer(0.2F, 0.0F, 1.0F, Color.BLACK);
					paint.setColor(font.getFontColor());
					paint.setTextSize(font.getFontSize());
					if (font.getTypeface() != null) {
						paint.setTypeface(font.getTypeface());
					}

					cv.drawText(font.getText(), font.getX(), font.getY(), paint);
				}
			} else {
				// Each icon is decoded from resources on every call; nothing is cached between
				// items or bitmaps.
				cv.drawBitmap(BitmapFactory.decodeResource(resources, font.getDrawableId()), font.getX(), font.getY(), paint);
			}
		}

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();

		return newb;
	}

	//
	// 动画相机
	//

	public static void applyRotation(ViewGroup parent, View view1, View view2, int position, float start, float end) {
		// Find the center of the container
		final float centerX = parent.getWidth() / 2.0f;
		final float centerY = parent.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		// First half of the flip: the parent rotates from start to end over 500 ms with
		// acceleration, and fill-after holds the last frame until the listener starts the second
		// half.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position, parent, view1, view2));

		// The animation runs on the parent, so both child views turn together around the parent's
		// centre.
		parent.startAnimation(rotation);
	}

	/**
	 * Carries the flip's direction and views from applyRotation to SwapViews; only the end
	 * callback does work.
	 */
	private static class DisplayNextView implements Animation.AnimationListener {

		private final int mPosition;
		private ViewGroup parent;
		private View view1;
		private View view2;

		private DisplayNextView(int position, ViewGroup parent, View view1, View view2) {
			mPosition = position;
			this.parent = parent;
			this.view1 = view1;
			this.view2 = view2;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the view swap until after this callback returns, on the parent's UI
			// message queue.
			parent.post(new SwapViews(mPosition, parent, view1, view2));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private static class SwapViews implements Runnable {

		private final int mPosition;
		private ViewGroup parent;
		private View view1;
		private View view2;

		public SwapViews(int position, ViewGroup parent, View view1, View view2) {
			mPosition = position;
			this.parent = parent;
			this.view1 = view1;
			this.view2 = view2;
		}

		/**
		 * The centre is measured again here, so a parent resized during the first half still turns
		 * around its current middle.
		 */
		public void run() {
			final float centerX = parent.getWidth() / 2.0f;
			final float centerY = parent.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// A position of -1 or below flips back to view1; any other value shows view2. Only one
			// of the two views is ever left visible.
			if (mPosition > -1) {
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.VISIBLE);
				view2.requestFocus();

				// The forward half starts at 270 degrees and decelerates to 360, ending face-on;
				// the backward branch runs from 90 to 0.
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);

			} else {
				view2.setVisibility(View.GONE);
				view1.setVisibility(View.VISIBLE);
				view1.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			parent.startAnimation(rotation);
		}
	}

	//
	// 天气
	//
	/**
	 * 设置天气更新的日期
	 * 
	 * @return
	 */
	public static String getWeatherDate() {
		// Before 11:30 local time it returns yesterday's date, otherwise today's, both as
		// yyyy-MM-dd; a parse failure gives "".
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String nowtime = df.format(date);

			// 11点半过后
			Date updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowtime + " 11:30");
			// Calendar.add rolls over month and year, so at 09:00 on the first of a month the
			// previous month's last day is returned.
			if (date.before(updateTime)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				nowtime = df.format(calendar.getTime());
			}
			return nowtime;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 是否更新天气
	 * 
	 * @return
	 */
	public static boolean isUpdateWeather() {
		// True from 11:30 onward on any day and false before it, the same boundary that
		// getWeatherDate uses to switch dates.
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String nowtime = df.format(date);

			// 11点半过后
			Date updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nowtime + " 11:30");
			if (!date.before(updateTime)) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * 弹出提示确定
	 */
	public static void dialog(final Activity activity, final String mobile) {
		// Shows a confirm/cancel prompt; confirming starts ACTION_CALL, which dials right away and
		// needs the CALL_PHONE permission.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("拨打电话:" + mobile + "?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * 根据名称设置服务图标
	 * 
	 * @param address
	 * @param tvOil
	 * @param tvRepair
	 * @param tvCar
	 * @param tvRestaurant
	 */
	public static void setServerLogo(String address, View tvOil, View tvRepair, View tvCar, View tvRestaurant) {
		// Null or empty text leaves all four views as they were rather than hiding them.
		if (address == null || "".equals(address)) {
			return;
		}

		// Each icon shows when its keyword appears anywhere in the text: gas station, car repair
		// or repair, parking lot, restaurant; a text with several keywords shows several icons.
		tvOil.setVisibility(address.indexOf("加油站") >= 0 ? View.VISIBLE : View.GONE);
		tvRepair.setVisibility((address.indexOf("汽修") >= 0 || address.indexOf("维修") >= 0) ? View.VISIBLE : View.GONE);
		tvCar.setVisibility(address.indexOf("停车场") >= 0 ? View.VISIBLE : View.GONE);
		tvRestaurant.setVisibility(address.indexOf("餐厅") >= 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turns full-width digits and full-width uppercase S and G into ASCII, so "Ｇ１５" becomes "G15"
	 * and can match road-number patterns like the one in getLineInfo. Other full-width letters are
	 * left unchanged.
	 */
	public static String parseWord(String line) {
		line = line.replace("Ｓ", "S");
		line = line.replace("Ｇ", "G");
		line = line.replace("１", "1");
		line = line.replace("２", "2");
		line = line.replace("３", "3");
		line = line.replace("４", "4");
		line = line.replace("５", "5");
		line = line.replace("６", "6");
		line = line.replace("７", "7");
		line = line.replace("８", "8");
		line = line.replace("９", "9");
		line = line.replace("０", "0");
		return line;
	}

	/**
	 * Returns "me_<level>_<code>", where code comes from Constant.getEMap(). Null reason, level 0
	 * or an unmapped reason all give "me_1_1". For example, level 2 with a mapped code "3" gives
	 * "me_2_3", a name that getResId can resolve.
	 */
	public static String getEventImg(String exceptionReason, int level) {
		String imgname = "me_1_1";
		if (exceptionReason == null || level == 0) {
			return imgname;
		}

		String exception = Constant.getEMap().get(exceptionReason);
		if (exception != null) {
			imgname = "me_" + level + "_" + exception;
		}
		return imgname;
	}
}
