/*
 * Places markers on the map from GeoList and shows details when one is tapped. GeoList and data
 * are paired by index, and populate in the constructor builds each item from both. The field type
 * picks the tap behavior: 0 opens a tip bubble with the publish time that leads to the event
 * detail screen, 3 opens a bubble with service-area logos that leads to the service detail screen,
 * and 1 opens an image or sound dialog chosen by the item's own type and reports a view. Tapping
 * empty map hides the bubble.
 */
package com.veltadex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.activity.LineEventDetailActivity;
import com.veltadex.activity.ServerDetailActivity;
import com.veltadex.utils.Util;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 路况信息填充，点击弹出信息框
 */
public class EventOverlay extends ItemizedOverlay<OverlayItem> {
	
	   List<OverlayItem> GeoList;
	   View tipView;
	   MapView mapView;
	   Activity activity;
	   List<Map<String,Object>> data;
	   int type,lineId;
	   ImageDialog dialog;
	   SoundDialog soundDialog;
	   Drawable drawable;
	   /**
	    * Fields are set before populate() because populate calls createItem and size, which read
	    * GeoList, data and activity; the dialogs are created once and reused for every tap.
	    */
	   public EventOverlay(final Activity activity,MapView mapView,View tipView,List<OverlayItem> GeoList,final List<Map<String,Object>> data,Drawable drawable,final int lineId,int type) {
		   super(drawable);
		   this.drawable = drawable;
		   this.GeoList =GeoList;
		   this.tipView=tipView;
		   this.mapView =mapView;
		   this.activity=activity;
		   this.data=data;
		   this.lineId=lineId;
		   this.type=type;
	       dialog=new ImageDialog(activity);
	       soundDialog=new SoundDialog(activity);
		   tipView.setVisibility(View.GONE);
		   populate();
		}
	    @Override
	    protected OverlayItem createItem(int i) {
	        OverlayItem oi=GeoList.get(i);
            Map<String,Object> map = data.get(i);
            
            String img=(String) map.get("img");
        	if(img!=null){
        		int resId=Util.getResId(activity,img);
                oi.setMarker(boundCenterBottom(activity.getResources().getDrawable(resId)));
        	}
	        return oi;
	    }
	    
	    @Override
	    public int size() {
	        return (GeoList.size());
	    }
	    
	    @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    	// The shadow pass is skipped, and an ArrayIndexOutOfBoundsException from drawing is
	    	// logged instead of being thrown.
	    	if(!shadow){//去除阴影部分
	    	     try {
					super.draw(canvas, mapView, false);
				 } catch (ArrayIndexOutOfBoundsException e) {
					Log.e("ArrayIndexOutOfBoundsException", e.getMessage());
				 }
	    	}
	    }
	
	@Override 
	protected boolean onTap(int i) { 
		setFocus(GeoList.get(i));
		final Map<String,Object> map = data.get(i);
		// Every type other than 1 goes through the bubble; types other than 0 and 3 only get the
		// title and keep whatever click listener the bubble already had.
		if(type!=1){
		GeoPoint geoPoint = GeoList.get(i).getPoint();
		final MapView.LayoutParams geoLP = (MapView.LayoutParams) tipView.getLayoutParams();
		geoLP.point = geoPoint;
		// Offsets the bubble by the marker drawable's intrinsic height.
		geoLP.y = -drawable.getIntrinsicHeight();
	    mapView.updateViewLayout(tipView, geoLP);
	    
	        String title = (String)map.get("title");
	        tipView.setVisibility(View.VISIBLE);
	        TextView tv = (TextView) tipView.findViewById(R.id.tip_detail);
	        if(this.type==0){//路况
	        	 tipView.findViewById(R.id.server_lay).setVisibility(View.GONE);
				 tv.setText((String)map.get("pubTime"));
				 tv.setVisibility(View.VISIBLE);
				 tipView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(activity,LineEventDetailActivity.class);
							intent.putExtra("NOTIFICATION_EID", String.valueOf(map.get("id")));
							// With lineId 0 the item's own "lineId" string is passed; otherwise
							// the overlay's lineId is used.
							intent.putExtra("NOTIFICATION_LID",lineId==0?(String)map.get("lineId"):String.valueOf(lineId));
							activity.startActivity(intent);
						}
				 });
	        }
	        
	        if(this.type==3){//服务区
				 tv.setVisibility(View.GONE);
				 tipView.findViewById(R.id.server_lay).setVisibility(View.VISIBLE);
				 Util.setServerLogo((String)map.get("description"),
						 tipView.findViewById(R.id.img_v1),tipView.findViewById(R.id.img_v2),
						 tipView.findViewById(R.id.img_v3),tipView.findViewById(R.id.img_v4));
				 tipView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(activity,ServerDetailActivity.class);
							// "id" and "distance" may come as numbers or as strings; a failed cast
							// falls back to parsing, e.g. "42" becomes 42.
							int id;try { id=(Integer) map.get("id"); } catch (ClassCastException e1) {  id=Integer.valueOf((String)map.get("id"));}
							Double distance=0.0;try { distance=(Double) map.get("distance"); } catch (ClassCastException e1) {  distance=Double.valueOf((String)map.get("distance")); }
							intent.putExtra("id",id);
							intent.putExtra("lineNo",(String)map.get("lineNo"));
							intent.putExtra("distance",distance);
							activity.startActivity(intent);
						}
				 });
	        }
	        
	        TextView titleView = (TextView)tipView.findViewById(R.id.tip_title);
	        titleView.setText(title);
            tipView.findViewById(R.id.overlay_weather).setVisibility(View.GONE);
	        tipView.findViewById(R.id.overlay_event).setVisibility(View.VISIBLE);
	        // Centers the map on the tapped point after the bubble is filled.
	        mapView.getController().animateTo(geoLP.point); 
		}else{
			// This local type is the item's media type and hides the field: 1 shows the image
			// dialog, and anything else shows the sound dialog.
			int type;try { type=(Integer) map.get("type"); } catch (ClassCastException e1) {  type=Integer.valueOf((String)map.get("type")); }
			if(type==1){dialog.showView(map);}else{soundDialog.showView(map);}
			// String.valueOf lets both Integer and String ids be parsed.
			doTask(Integer.valueOf(String.valueOf(map.get("id"))));
		}
		return true;
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
	  // super.onTap is true only when a marker was hit; a miss hides the bubble.
	  boolean isTap=super.onTap(point, mapView);
	  if(!isTap)
	   tipView.setVisibility(View.GONE);
	  return isTap;
	}
	
	/**
	 * Sends the item id as one form field through a UserViewTask, off the calling thread.
	 */
	private void doTask(int id){
		List<NameValuePair> nameValuePairs;
		nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
		    UserViewTask userViewTask=new UserViewTask();
 			userViewTask.execute("http://v2.roadinfo.example/i/addUserEventUv",nameValuePairs);
	}

}
