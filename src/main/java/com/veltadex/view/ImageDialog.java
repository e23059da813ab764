/*
 * Shows one user-posted photo in a dialog, with the poster's avatar, name, text, view count,
 * address, time and a store counter on a button. showView starts three AsyncTasks (text, photo,
 * avatar) and then calls show(). The views are only looked up in onCreate, which runs on the first
 * show(), so the tasks' onPreExecute may still see null fields, while their onPostExecute runs
 * later on the main thread after show() has created them. Downloaded bitmaps are saved to storage
 * and kept in a per-dialog memory cache keyed by URL.
 */
package com.veltadex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.BitmapUtils;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 自定义dialog
 */
public class ImageDialog extends Dialog implements View.OnClickListener{
	
	private ImageView imageView,headView;
	private Button btnStore,btnClose;
	/**
	 * Lives as long as the dialog and is only added to, so a reused dialog serves repeated URLs
	 * from memory.
	 */
	private HashMap<String,Bitmap> imageCache = new HashMap<String, Bitmap>();
	private ProgressBar tip_progress;
	private TextView uContent,uName,uTime,uView,uAddress;
	/**
	 * The map last passed to showView; the store button reads its "id".
	 */
	Map<String,Object> data;

	public ImageDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_dialog);
		init();
	}
	
	private void init(){
		imageView = (ImageView) this.findViewById(R.id.myImageView);
		headView = (ImageView) this.findViewById(R.id.pop_user_head);
		uContent = (TextView) this.findViewById(R.id.pop_user_content);
		uName = (TextView) this.findViewById(R.id.pop_user_name);
		uTime = (TextView) this.findViewById(R.id.pop_user_time);
		uView = (TextView) this.findViewById(R.id.pop_user_view);
		uAddress = (TextView) this.findViewById(R.id.pop_user_address);
		btnStore = (Button) this.findViewById(R.id.btn_user_praise);
		btnClose = (Button) this.findViewById(R.id.btn_close);
		tip_progress = (ProgressBar) this.findViewById(R.id.tip_progress);

		btnClose.setOnClickListener(this);
		btnStore.setOnClickListener(this);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}
	
	
	public void showView(Map<String,Object> map) {
	 data=map;
	 String imageUrl = (String)map.get("fileName");//大图地址
	 String headUrl= (String) map.get("weiboPhoto");//头像地址
	 String uid=(String) map.get("weiboId");
	 // Without "weiboId" the avatar file is named after "id", which may be a String or an Integer.
	 if(uid==null)try { uid= (String) map.get("id"); } catch (ClassCastException e1) {uid=String.valueOf((Integer) map.get("id")); }
	   new TextTask().execute(map);
	   // "fileName" must be non-null; the saved file takes the URL's last path segment, e.g.
	   // ".../a/p1.jpg" gives "p1.jpg".
	   new ImageTask().execute(imageUrl,imageUrl.substring(imageUrl.lastIndexOf("/")+1));
	   new HeadImageTask().execute(headUrl,uid+".jpg");
     // Must follow the execute calls' setup only in order; views exist only once show() has run
     // onCreate.
     show();
     MobclickAgent.onEvent(getContext(),"e252");
    }
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_close)
			dismiss();
		else if(id==R.id.btn_user_praise){
			// Posts the device id and item id in the background; an exception is printed and an
			// empty result returned, and onPostExecute does nothing with it.
			AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					String uuid=Util.getDeviceId(getContext()),result="",entityId;
	                try { entityId=(String) data.get("id"); } catch (ClassCastException e1) {  entityId=String.valueOf((Integer) data.get("id")); }
	                List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
	                nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
	                nameValuePairs.add(new BasicNameValuePair("id", entityId));
	 		       try {
	 		    	   result= JacksonUtil.post("http://v2.roadinfo.example/i/addUserEventStore",nameValuePairs);
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
					return result;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
				}
			};
			task.execute();
		}
	}
	
	class ImageTask extends AsyncTask<String, Void, Bitmap>{
		 String imageUrl;
		 @Override
		 protected Bitmap doInBackground(String... params) {
			Bitmap bitmap=null;
		  try {
			imageUrl=params[0];
			String lpath="/sdcard/gaosu/photo/"+params[1];
			// A cached bitmap skips both the download and the file write.
			if(imageCache.containsKey(imageUrl)) {
				bitmap = imageCache.get(imageUrl);
	        }else{
	        	imageUrl=imageUrl.replace(".jpg", "@2x.jpg");
	        	bitmap = BitmapUtils.getBitmapFromUrl(imageUrl);
	        	// Only a non-null download is saved and cached; any exception makes the result
	        	// null.
	        	if(bitmap!=null)BitmapUtils.saveFile(bitmap,lpath);
	        	if(bitmap!=null)imageCache.put(imageUrl,bitmap);
	        }
		  } catch (Exception e) {
			 e.printStackTrace();
			 bitmap=null;
		  } 
			return bitmap;
		}
		 
		 @Override
		 protected void onPreExecute() {
			   // Null checks are needed because on the first showView this runs before onCreate
			   // has found the views.
			   if(tip_progress!=null){
			    tip_progress.setVisibility(View.VISIBLE);
			   }
			   if(imageView!=null){
				imageView.setVisibility(View.GONE);
			   }
			 super.onPreExecute();
		 }
	
		 @Override
		 protected void onPostExecute(Bitmap result) {
			  tip_progress.setVisibility(View.GONE);
			  // A null result leaves the image view empty but visible once the spinner hides.
			  imageView.setImageBitmap(result);
			  imageView.setVisibility(View.VISIBLE);
			 super.onPostExecute(result);
		 }
	 }
	
	 class HeadImageTask extends AsyncTask<String, Void, Bitmap>{
		 String imageUrl;
		 @Override
		 protected Bitmap doInBackground(String... params) {
			Bitmap bitmap=null;
		  try {
			imageUrl=params[0];
			String lpath="/sdcard/gaosu/photo/"+params[1];
			  // A null or empty avatar URL skips loading and leads to the default avatar.
			  if(imageUrl!=null&&!"".equals(imageUrl)){
					if(imageCache.containsKey(imageUrl)) {
						bitmap = imageCache.get(imageUrl);
			        }else{
				    	 bitmap = BitmapUtils.getBitmapFromUrl(imageUrl);
				    	 if(bitmap!=null)BitmapUtils.saveFile(bitmap,lpath);
				    	 if(bitmap!=null)imageCache.put(imageUrl,bitmap);
			        }
			  }
		  } catch (Exception e) {
			 e.printStackTrace();
			 bitmap=null;
		  } 
			return bitmap;
		}
		 
		 @Override
		 protected void onPostExecute(Bitmap result) {
			 if(result!=null)
			  headView.setImageBitmap(result);
			 else{
			  // Clearing the drawable lets the default avatar background show through.
			  headView.setImageDrawable(null);
		      headView.setBackgroundResource(R.drawable.default_avatar);
			 }
			 super.onPostExecute(result);
		 }
	 }
	 
	 /**
	  * The background step only hands the map over; all fields are filled in onPostExecute on the
	  * main thread, after show() has created the views.
	  */
	 class TextTask extends AsyncTask<Map<String,Object>, Void, Void>{
		 Map<String,Object> map;
		@Override
		protected Void doInBackground(Map<String,Object>... params) {
			map=params[0];
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			  String weiboName=(String) map.get("weiboName");
			  // A null or empty name shows the user_screen string instead.
			  uName.setText(weiboName==null||"".equals(weiboName)?getContext().getText(R.string.user_screen):weiboName);
			  uContent.setText((String) map.get("content"));
			  uView.setText((String) map.get("uv"));
			  uAddress.setText((String) map.get("address"));
			  // "store" must be present, since toString is called on it directly.
			  btnStore.setText(map.get("store").toString());
			  uTime.setText(Constant.getTipByStr((String) map.get("createTime")));
			super.onPostExecute(result);
		}
	 }

}
