/*
 * Lets the user write text with a photo and send both to the app's server, and to Sina Weibo when
 * the toggle is on. onCreate reads the draft id, line, location, image path and text from the
 * launching Intent, decodes the image off the main thread and wires a 100-character counter that
 * enables or disables Send. Send runs SendTask, which calls sendSina and then Util.uploadFile; the
 * returned status decides whether DraftService keeps the text with status 1 or 0. Without a valid
 * stored token, the Weibo button starts SSO login, whose result flows through onActivityResult
 * into SinaAuthDialogListener and getInfo.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.DraftService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.veltadex.view.ShareClickListener;
import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博分享暂时只支持新浪
 */
public class SendPhotoActivity extends Activity implements View.OnClickListener{
	
    /**
     * Compose screen that posts a photo with text to the server and, when the
     * toggle is on, also to Sina Weibo. Text, image path, location and line are taken from the
     * launching Intent.
     */
    DraftService draftService = new DraftService(this);
	String address;
	double lng;
	double lat;
	/**
	 * Id of the draft being resent; 0 means a new post. A nonzero id skips the save-draft prompt
	 * on close, and SendTask deletes that draft once the upload returns.
	 */
	int id;
	int lineId;
	EditText mEdit;
	TextView mTextNum;
	TextView mTextLocal;
	Button mSend;
	ImageView mImage;
	RelativeLayout mPiclayout;
	Bitmap image;
	/**
	 * Whether a send also posts to Weibo; updateBind sets it from token validity and the Weibo
	 * button flips it.
	 */
	boolean shareSina = false;
	Button btnWeiBo;
	String mPicPath = "";
	Oauth2AccessToken accessToken;
	SendTask sendTask;
	/**
	 * User record read from AccessTokenKeeper; element 2 is passed both to the upload and to every
	 * saved draft, so the array must hold at least three elements.
	 */
	String[] arr;
	/**
	 * 分享到sina微博的对象
	 */
	SsoHandler mSsoHandler;
	Weibo mWeibo;
	/**
	 * Cleared in SendTask.onPreExecute and set again in onPostExecute, so a second Send press is
	 * ignored while an upload runs.
	 */
	boolean isStart = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendphoto);
		Intent intent = this.getIntent();
		lineId = intent.getIntExtra("lineId", 0);
		lat = intent.getDoubleExtra("lat", 0);
		lng = intent.getDoubleExtra("lng", 0);
		id = intent.getIntExtra("id", 0);
		address = intent.getStringExtra("address");
		mImage = (ImageView) findViewById(R.id.weibosdk_ivImage);
		mSend = (Button)findViewById(R.id.weibosdk_btnSend);
		// A resent draft gets Send enabled up front; otherwise Send stays as the layout defines it
		// until the text watcher changes it.
		if(id != 0){
			mSend.setEnabled(true);
		}
		findViewById(R.id.weibosdk_btnClose).setOnClickListener(this);
		mEdit = (EditText)findViewById(R.id.weibosdk_etEdit);
		mTextNum = (TextView)findViewById(R.id.weibosdk_tv_text_limit);
		mPiclayout = (RelativeLayout) findViewById(R.id.weibosdk_flPic);
		mTextLocal = (TextView) findViewById(R.id.weibosdk_local);
		findViewById(R.id.weibosdk_ll_text_limit_unit).setOnClickListener(this);
		arr = AccessTokenKeeper.readUser(this);
		mSend.setOnClickListener(this);
		mPicPath = intent.getStringExtra("imagePath");
		// The photo is decoded off the main thread; decodeFile yields null for a missing path or
		// an unreadable file, and then the preview layout stays hidden.
		new AsyncTask<Void, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapFactory.decodeFile(mPicPath);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if(result != null){
					image = result;
					mImage.setImageBitmap(image);
					mPiclayout.setVisibility(View.VISIBLE);
				}
				super.onPostExecute(result);
			}

		}.execute();
		String content = intent.getStringExtra("content");
		if(content != null && !"".equals(content)){
			mEdit.setText(content);
		}
		btnWeiBo = (Button) findViewById(R.id.btn_weibo);
		updateBind();
		btnWeiBo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accessToken = AccessTokenKeeper.readAccessToken(SendPhotoActivity.this);
				// With a valid token the button only toggles sharing and its icon; otherwise it
				// starts authorization and leaves the toggle unchanged.
				if(accessToken.isSessionValid()){
					shareSina = !shareSina;
					v.setBackgroundResource(shareSina ? R.drawable.weibo1 : R.drawable.weibo2);
				}else{
					authSina();
				}
				
			}
		});
		mEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter shows the characters left out of 100, or the excess in red. For
				// example, 30 characters show 70 in black with Send enabled; 0 characters show 100
				// and disable Send; 120 characters show 20 in red and disable Send.
				String mText = mEdit.getText().toString();
				int len = mText.length();
				if(len <=100){
					len = 100 - len;
					mTextNum.setTextColor(Color.BLACK);
					if(len >=100){
						if(mSend.isEnabled()){
							mSend.setEnabled(false);
						}
					}else{
						if(!mSend.isEnabled()){
							mSend.setEnabled(true);
						}
					}
				}else{
					len = len-100;
					mTextNum.setTextColor(Color.RED);
					if(mSend.isEnabled()){
						mSend.setEnabled(false);
					}
				}
				mTextNum.setText(String.valueOf(len));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The latest text is also copied into the static share_text field of
				// ShareClickListener.
				ShareClickListener.share_text = s.toString();
			}
		});
		MobclickAgent.onEvent( this, "e247"); //记录进入次数
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.weibosdk_btnClose:
				// Closing a new post with unsent text asks whether to keep it as a draft; an empty
				// box or a resent draft closes at once.
				String text = mEdit.getText().toString();
				if(!"".equals(text) && id == 0)
					showDialog();
				else
					finish();
				break;
			case R.id.weibosdk_btnSend:
				String content = mEdit.getText().toString();
				// Empty text never sends, and isStart drops presses while a SendTask is in flight.
				if(!"".equals(content)){
					if(isStart){
						sendTask = new SendTask();
						sendTask.execute();
					}
				}
				break;
			case R.id.weibosdk_ll_text_limit_unit:
				// Confirming this dialog clears the whole text box.
				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.weibosdk_attention).setMessage(R.string.delete_event_tip)
						.setPositiveButton(R.string.weibosdk_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mEdit.setText("");
							}
						}).setNegativeButton(R.string.weibosdk_cancel, null).create();
					dialog.show();
				break;
			default:
				break;
		}
	}
	
	/**
	 * 保存草稿
	 * @param status
	 */
	private void saveDraft(int status){
		// Stores the current text, image path, today's date, line, location, address and user
		// value under the given status, then clears the box. Status 0 is used for unsent text and
		// status 1 after a successful upload.
		draftService.insertDraft(mEdit.getText().toString(),mPicPath,Constant.getDate(new Date()), lineId, lat, lng,address, arr[2], status);
		mEdit.setText("");
	}
	
	/**
	 * 是否保存草稿
	 */
	private void showDialog(){
		// Both buttons finish the activity; only the positive one first saves the text as a draft
		// with status 0.
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.weibosdk_attention).setMessage(R.string.save_draft_tip)
		.setPositiveButton(R.string.weibosdk_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDraft(0);
				finish();
			}
		}).setNegativeButton(R.string.weibosdk_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
		dialog.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			// The SSO login returns its result here. mSsoHandler, which only authSina sets, must
			// hand it on, or SinaAuthDialogListener never fires.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 更新新浪授权状态
	 */
	public void updateBind(){
		// This runs from onCreate and on every resume, so sharing is switched back on whenever a
		// valid token exists, even after the user turned it off.
		accessToken = AccessTokenKeeper.readAccessToken(this);
		if(accessToken.isSessionValid()){
			shareSina = true;
		}else{
			shareSina = false;
		}
		btnWeiBo.setBackgroundResource(shareSina ? R.drawable.weibo1 : R.drawable.weibo2);
	}
	
	/**
	 * 分享到sina
	 */
	private void sendSina(){
		// Runs on SendTask's background thread and posts only with the toggle on, a valid session
		// and nonempty text. The listener only prints errors, so a failed Weibo post does not
		// change the server upload result.
		if (shareSina) {
			int len = mEdit.getText().toString().length();
			if(accessToken.isSessionValid() && len > 0){
				StatusesAPI api = new StatusesAPI(accessToken);
				api.upload(mEdit.getText().toString(), mPicPath, null,null, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						e.printStackTrace();
					}
					
					@Override
					public void onError(WeiboException e) {
						e.printStackTrace();
					}
					
					@Override
					public void onComplete(String response) {
						
					}
				});
			}
		}
	}
	
	private void authSina(){
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.app.example");
		// The handler is kept in a field because onActivityResult must pass the login result back
		// to it.
		mSsoHandler = new SsoHandler( this, mWeibo);
        mSsoHandler.authorize( new SinaAuthDialogListener());
	}
	
	/**
	 * 发送后的操作
	 */
	class SendTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// The Weibo post starts first. The value returned is the status code from
			// Util.uploadFile, which onPostExecute compares with 200.
			sendSina();
			return Util.uploadFile(mPicPath,arr[2], Util.getDeviceId(SendPhotoActivity.this),lineId,lat,lng,address, mEdit.getText().toString());
		}

		@Override
		protected void onPreExecute() {
			// The screen is finished before the upload starts, so the user learns the outcome only
			// from the toast.
			isStart = false;
			finish();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Integer code) {
			int txt;
			// A draft sent again leaves the box; should the send fail, it is saved anew below.
			if(id != 0)
				draftService.deleteDraft(id);
			if(code == HttpStatus.SC_OK){
				txt = R.string.result_success;
				// The sent text is kept as a draft with status 1 before the fields are cleared.
				if(id == 0){
					saveDraft(1);
				}
				mEdit.setText("");
				mImage.setImageDrawable(null);
				// Broadcasts the change action so that registered receivers can refresh.
				sendBroadcast(new Intent("Intent.ACTION_HUDONG_CHANGE"), null);
			}else{
				txt = R.string.result_fail;
				// Any code other than 200 stores the text with status 0, the same status the close
				// prompt uses.
				saveDraft(0);
			}
			Util.showToast(SendPhotoActivity.this, getResources().getString(txt));
			// Re-enables Send presses for the next upload.
			isStart = true;
			super.onPostExecute(txt);
		}
	}
	
	/**
	 * 新浪微博注册监听
	 */
	class SinaAuthDialogListener implements WeiboAuthListener{
		@Override
		public void onComplete(Bundle values) {
			// The bundle carries the token, its expiry and the uid. Only a session the token
			// reports as valid is stored and followed by a profile fetch; errors and cancel are
			// ignored.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			accessToken = new Oauth2AccessToken(token, expires_in);
			if(accessToken.isSessionValid()){
				AccessTokenKeeper.keepAccessToken(SendPhotoActivity.this, accessToken);
				getInfo(uid,SendPhotoActivity.this,accessToken);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
		}
		
		@Override
		public void onCancel() {
		}
		
		@Override
		public void onWeiboException(WeiboException e) {
		}
	}
	/**
	 * 获取新浪用户信息
	 * @param uid
	 * @param activity
	 * @param token
	 */
	public void getInfo(final String uid, final Activity activity,Oauth2AccessToken token){
		// Long.valueOf parses uid, so it must be a numeric string. On success the name, avatar and
		// location are stored locally, a user-change broadcast is sent, and PostSinaInfo gets uid,
		// screen name, avatar URL and location in that order. A missing JSON key throws
		// JSONException and stops all three steps.
		UsersAPI api = new UsersAPI(token);
		api.show(Long.valueOf(uid), new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				e.printStackTrace();
			}
			
			@Override
			public void onError(WeiboException e) {
				e.printStackTrace();
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String name = jsonObject.getString("name");
					String image_url = jsonObject.getString("avatar_large");
					String screen_name = jsonObject.getString("screen_name");
					String location = jsonObject.getString("location");
					AccessTokenKeeper.keepUser(activity,uid, name, image_url,location);
					activity.sendBroadcast(new Intent("Intent.ACTION_USER_CHANGE"),null);
					new PostSinaInfo(activity).execute(uid,screen_name,image_url,location);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 上传新浪信息
	 */
	class PostSinaInfo extends AsyncTask<String, Void, String> {
		
		Activity activity;

		private PostSinaInfo(Activity activity){
			this.activity = activity;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Parameters are read by position and must follow the order used in getInfo.
			String id = params[0];
			String n = params[1];
			String p = params[2];
			String address = params[3];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("uuid", Util.getDeviceId(activity)));
			nameValuePairs.add(new BasicNameValuePair("id", id));
			nameValuePairs.add(new BasicNameValuePair("n", n));
			nameValuePairs.add(new BasicNameValuePair("p", p));
			nameValuePairs.add(new BasicNameValuePair("address", address));
			// The form is sent with the device id and a fixed field t set to 1.
			nameValuePairs.add(new BasicNameValuePair("t", "1"));
			String result = "";
			try {
				result = JacksonUtil.post("http://v2.app.example/i/updateUserWeibo", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the server reply, or an empty string when the post throws; onPostExecute
			// does nothing with it.
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored token each time the screen resumes, so the toggle follows any login
		// that finished in the meantime.
		updateBind();
		MobclickAgent.onResume( this );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause( this );
	}
}
