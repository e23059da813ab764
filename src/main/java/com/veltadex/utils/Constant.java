/*
 * Holds app-wide constants (storage paths, broadcast action names, point-type codes, request
 * codes) along with static helpers for dates, distance, input checking, lookup maps and small
 * Android tasks. Relative-time labels flow from getTipByStr through parseDate and getDiffMinutes
 * into the private getTip, while getTip(String) separately labels whole days. The three lookup
 * maps are static fields built on first request and then shared by every caller.
 */
package com.veltadex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constant {
	static final String SAMPLE_PREFIX = "gaosu";	
	public static final String SDCARD="/sdcard/gaosu";
	public static final String SDCARD_PIC="/pic";
	public static final String SDCARD_AMR="/amr";
	public static final String SDCARD_PHOTO="/photo";
	public static final String LOGO_PATH="http://static.highway-app.example/cover/line/";
	
	public static final String IMAGE_FILE_LOCATION = "file:///sdcard/gaosu_temp.jpg";
	
	public static final int SEND_SUCCESS=1;
	public static final int SEND_ERROR=0;
	
	public static final String HUDONGCHANGEACTION="Intent.ACTION_HUDONG_CHANGE";//互动更新广播
	public static final String MAINACTION_1="Intent.ACTION_MESSAGE_CHANGE";//私信、微砖后更新主界面广播
	public static final String MAINACTION_3="Intent.ACTION_LOCAL_CHANGE";//地图上搜索标签更新主界面广播
	public static final String USERCHANGEACTION="Intent.ACTION_USER_CHANGE";//客户端个人信息更新广播
	public static final String ORDERCHANGEACTION="Intent.ACTION_ORDER_CHANGE";//红包订单收到广播
	public static final String EVENT_ACTION="Intent.ACTION_EVENT_CHANGE"; //事件更新广播
	
	public static final int LINE_POINT_EXIT=1;//出入口
	public static final int LINE_POINT_OIL=2;//加油站
	public static final int LINE_POINT_FEE=3;//收费站
	public static final int LINE_POINT_ALL=4;//全部
	public static final int LINE_POINT_SERVER=5;//服务区
	public static final int LINE_POINT_EVENT=6;//事件
	public static final int LINE_TYPE=1;//线路

	public static final int NEARBY_POINT_EVENT=8;//事件
	public static final int NEARBY_POINT_USER=9;//用户
	
	public static final int CAMERA_HEIGHT = 640;	// 照片宽高
	public static final int CAMERA_WIDTH = 640;
	public static final int PAGE_SIZE =20;
	
	public static final int POISEARCH =1000;	//地址查询回调
	public static final int ERROR =1001;	//异常
	public static final int FIRST_LOCATION =1002;	//第一次定位成功
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
   public  static  final  String apkVersion="http://m.highway-app.example/downloads/";
	
 	public static SimpleDateFormat sim=new SimpleDateFormat("yyyy-MM-dd HH:mm");
 	public static final int WEIBO_MAX_LENGTH=100;
 	public static final String INFO_TYPE_PHONE_TIP="咨询电话";
 	public static final String INFO_TYPE_MOBILE_TIP="报警电话";
	public static final int INFO_TYPE_PHONE=1;
	public static final int INFO_TYPE_FM=2;
	public static final int INFO_TYPE_MOBILE=3;
	public static final int INFO_TYPE_WEIBO=4;
	
    /**
     * In meters, so gps2m returns meters.
     */
    private static final double EARTH_RADIUS = 6378137.0;  
     
    // 两个时间相差的分钟数
    private static long getDiffMinutes(Date sdate,Date date){
    	// Milliseconds per minute; the division truncates, so 179999 ms gives 2, and the absolute
    	// value makes argument order irrelevant.
    	long t = 1000 * 60;
		long st = sdate.getTime();
		long ot = date.getTime();
		long diff = ot-st;
		long min = diff / t;
		return Math.abs(min);
    }
    
    public static Date  parseDate(String d,String patn)
    {  
    	Date date = null;
         try
         {  
            // The formatter is built on each call; a bad pattern and unparseable text are both
            // caught, and the method then returns null.
            SimpleDateFormat formater = new SimpleDateFormat(patn);
           date = formater.parse(d);
         }
         catch(Exception e)
         {
        	 e.printStackTrace();
         }
        return date;
    }
    
    public static String getDate(Date aDate) {
        // A null date gives an empty string rather than throwing.
        String returnValue = "";
        if (aDate != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            returnValue = df.format(aDate);
        }
        return (returnValue);
    }
    
    public static String getDateStr(Date aDate) {
        String returnValue = "";
        if (aDate != null) {
            // Month and day with Chinese unit characters; the year and time are dropped.
            SimpleDateFormat df = new SimpleDateFormat("MM月dd日");
            returnValue = df.format(aDate);
        }
        return (returnValue);
    }
     
    public static String getDateStr2(String d,String format) {
        String returnValue = "";
        try {
        	// The input must match yyyy-MM-dd HH:mm; any parse failure leaves the result empty and
        	// only prints the stack trace.
        	Date aDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(d);
            if (aDate != null) {
                SimpleDateFormat df = new SimpleDateFormat(format);
                returnValue = df.format(aDate);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return (returnValue);
    }
    
    public static  String getTipByStr(String time){
    	String returnValue = "";
    	
    	// Null or empty input returns an empty string.
    	if(time!=null && !"".equals(time))
    	{
    		
    		// Expects seconds in the input, unlike the yyyy-MM-dd HH:mm formats used elsewhere; text that
    		// does not parse is returned as it is.
    		Date sdate = parseDate(time,"yyyy-MM-dd HH:mm:ss");
    		if(sdate==null)
    			return time;
    		// The difference is absolute, so a time in the future is labeled as if it were the
    		// same distance in the past.
    		long minutes = getDiffMinutes(sdate, new Date());
    		returnValue=getTip(minutes,sdate,time);
    	}
    	
    	return returnValue;
    	
    	
    }
    
    private static String getTip(long minutes,Date sdate,String time)
    {
    	// Thresholds: 0 to 3 minutes gives 刚刚, 4 to 59 gives for example 25分钟前, 60 to 1440 gives a
    	// today or yesterday label, and anything larger returns the original text unchanged.
    	if(minutes<60)
		{
			if(minutes <=3)
				time="刚刚";
			else
				time=minutes+"分钟前";
		}
		else if(minutes>=60 && minutes<=24*60)
		{
			SimpleDateFormat  dformat = new SimpleDateFormat("yyyy-MM-dd");
    		String sd=dformat.format(sdate).toString();
    		String nd=dformat.format(new Date());
    		// Calendar dates are compared as yyyy-MM-dd strings; any other date inside the window
    		// is labeled 昨天.
    		if(sd.equals(nd))
    		{
    			SimpleDateFormat  tformat = new SimpleDateFormat("HH:mm");
    			time="今天"+tformat.format(sdate);
    		}
    		else
    		{
    			SimpleDateFormat  tformat = new SimpleDateFormat("HH:mm");
    			time="昨天"+tformat.format(sdate);
    		}
		}
    	
    	return time;
    }
    
    public static Bitmap getResBitmap(Context cc,String name)
    {
    	Bitmap bitmap=null;
    	try{
    	ApplicationInfo appInfo = cc.getApplicationInfo();
		// Resolves the name to a drawable id in the app's own package; any exception while
		// decoding is logged and null is returned.
		int resID = cc.getResources().getIdentifier(name, "drawable", appInfo.packageName);
		bitmap = BitmapFactory.decodeResource(cc.getResources(), resID);
    	}catch(Exception ex)
    	{
    		Log.w("Img","not find "+name);
    	}
    	return bitmap;
    }

    public static String getTip(String dateStr)
    {
    	String r="";
    	if(dateStr!=null && !"".equals(dateStr))
    	{
	    	try {
	    		// A date-only formatter in the default locale; formatting now and parsing it back
	    		// drops the time of day, so both values are midnights and differ by whole days.
	    		DateFormat df = DateFormat.getDateInstance();
				// 得到当前日期
				Date now = new Date();
				// 转换成日期字符串
				String nowDate = df.format(now);
				// 转换成日期对象，两个日期对象便可以直接相减了
				Date nd = df.parse(nowDate.trim());
				// If dateStr does not parse, the exception skips the fallback below and the method
				// returns an empty string.
				Date d = df.parse(dateStr.trim());
				long dd = nd.getTime();
				long d2 = d.getTime();
	
				// For example, a difference of 86400000 ms is one day and gives 昨天; two or more
				// days earlier gets no label.
				if(dd==d2)
					r="今天";
				else if (dd > d2) {
					// 目标日期早于今天正好一天
					if((dd - d2) / 86400000L==1)
						r="昨天";
				} else {
					// 目标日期晚于今天的天数
					long days = (d2 - dd) / 86400000L;
					if(days==1)
						r="明天";
					if(days==2)
						r="后天";
				}
				// Any date without a label, such as three days ahead, returns the input text.
				if("".equals(r))
				{
					r=dateStr;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return r;
    }

    public static boolean checkString(String str) {
    	// One or more ASCII letters, digits or characters from the CJK unified ideograph range; an
    	// empty string fails because of the plus.
    	String regex = "^[A-Za-z0-9\u4e00-\u9fa5]+$"; 
	    Pattern mPattern = Pattern.compile(regex); 
	    Matcher matcher = mPattern.matcher(str); 
	    return matcher.matches();
    }

    // 两个经纬度之间的距离（米）
   public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) { 
		// Haversine formula: degrees are converted to radians, and the half-angle sines give the
		// central angle between the two points.
		double radLat1 = (lat_a * Math.PI / 180.0); 
		double radLat2 = (lat_b * Math.PI / 180.0); 
		double a = radLat1 - radLat2; 
		double b = (lng_a - lng_b) * Math.PI / 180.0; 
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) 
				* Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))); 
	  	// The central angle times the radius gives the arc length in meters.
	  	s = s * EARTH_RADIUS; 
	 	s = Math.round(s * 10000) / 10000; 
	 	return s; 
	    }
   
   static   LinkedHashMap<String,String> emap=null;
   public static Map<String,String> getEMap()
   {
	   // Built once and then returned as the same mutable instance; the linked map keeps insertion
	   // order, so callers iterate in the order of the puts.
	   if(emap==null)
	   {
		   emap=new LinkedHashMap<String,String>();
		   emap.put("事故类型","9");
		   emap.put("其他","1");
		   emap.put("车流量大","2");
		   emap.put("社会活动","3");
		   emap.put("施工养护","4");
		   emap.put("突发性事故","5");
		   emap.put("恶劣天气","6");
		   emap.put("地质灾害","7");
		   emap.put("交通事故","8");
		   
	   }
	   return emap;
   }
   
   static   LinkedHashMap<String,String> lmap=null;
   public static Map<String,String> getLMap()
   {
	   // Same lazy pattern as getEMap; the entries run from the highest code down to the lowest.
	   if(lmap==null)
	   {
		   lmap=new LinkedHashMap<String,String>();
		   lmap.put("路况等级","4");
		   lmap.put("重大路况","3");
		   lmap.put("严重路况","2");
		   lmap.put("轻微路况","1");
	   }
	   return lmap;
   }
   
   static   LinkedHashMap<String,String> types=null;
   public static Map<String,String> getTypes()
   {
	  // Same lazy pattern; 全部 is inserted first so it comes first when iterated.
	  if(types==null)
	  {
		  types=new LinkedHashMap<String,String>();
		  types.put("全部","0");
		  types.put("实时路况","8");
		  types.put("用户互动","9");
		  types.put("服务区","5");
		  types.put("出入口","1");
		  types.put("加油站","2");
		  types.put("收费站","3");
	  }
	  return types;
   }
   
   public static boolean checkSDCard()
   {
		// Only the fully mounted state counts; read-only or absent storage returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
   }
   
   protected static void setTextViewContent(Activity activity,final TextView textView,final String content){
		// The text is set on the UI thread, so this can be called from a worker thread; a null
		// view is ignored inside the Runnable.
		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if(textView!=null)
				textView.setText(content);
				}
			});
	}


}
