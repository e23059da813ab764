/*
 * Shows the current user's profile from the saved access token, or a bind button when there is no
 * valid session, above a paged list of the user's image and sound records. loadSendList runs an
 * AsyncTask that calls loadData off the main thread, using the current row count as the offset. It
 * appends the result to the shared data list that SendAdapter reads, and uses hasTask so only one
 * load runs at a time. Tapping a row opens an image or sound dialog, chosen by the row's "type". A
 * receiver registered in onCreate and unregistered in onDestroy refreshes the profile when the
 * user changes, and onActivityResult passes authorisation results on to ShareClickListener's SSO
 * handler.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.HuDongService;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.veltadex.view.AsyncImageLoader;
import com.veltadex.view.ImageDialog;
import com.veltadex.view.ImageThumbnail;
import com.veltadex.view.ShareClickListener;
import com.veltadex.view.SoundDialog;
import com.veltadex.view.XListView;
import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	/**
	 * Rows shown in the list; SendAdapter is given this same list object, so rows appended here
	 * appear after notifyDataSetChanged. Each row map carries an Integer "type" (1 for an image
	 * row, anything else for a sound row) plus the fields getView reads.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	HuDongService huDongService = new HuDongService(this);
	XListView listView;
	SendAdapter sendAdapter;
	/**
	 * True while no load is running. onPreExecute clears it and onPostExecute sets it again, both
	 * on the main thread, so loadSendList never starts a second task while one is in flight.
	 */
	boolean hasTask = true;
	Button btnExit,btnBind;
	ImageDialog dialog;
	SoundDialog soundDialog;
	ImageView user_img;
	TextView user_name, user_city, isend;
	RelativeLayout bind_lay;
	LinearLayout no_bind_lay;
	UserReceiver userReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(this);
		user_img = (ImageView) findViewById(R.id.user_img);
		user_name = (TextView) findViewById(R.id.user_name);
		user_city = (TextView) findViewById(R.id.user_city);
		btnBind = (Button)findViewById(R.id.btn_not_bind);
		// Binding is handed to ShareClickListener; the result of its SSO flow comes back through
		// onActivityResult.
		btnBind.setOnClickListener(new ShareClickListener(this, 4,null));
		
		bind_lay = (RelativeLayout) findViewById(R.id.bind_lay);
		no_bind_lay = (LinearLayout) findViewById(R.id.lay_not_bind);
		isend = (TextView) findViewById(R.id.isend);

		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(UserActivity.this);
		// A valid session fills the profile through setText. Otherwise the exit button and profile
		// layout are hidden and the bind button and its layout are shown.
		if (accessToken.isSessionValid()) {
			setText();
		} else {
			btnExit.setVisibility(View.GONE);
			bind_lay.setVisibility(View.GONE);
			btnBind.setVisibility(View.VISIBLE);
			no_bind_lay.setVisibility(View.VISIBLE);
		}

		listView = (XListView) findViewById(R.id.send_list);
		// Pull-to-load is enabled from the start; onPostExecute later shows or hides the footer
		// depending on how many rows came back.
		listView.setPullLoadEnable(true);
		sendAdapter = new SendAdapter(data);
		listView.setAdapter(sendAdapter);

		dialog = new ImageDialog(this);
		soundDialog = new SoundDialog(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int size = data.size();
				try {
					// Any exception from the lookup, cast or unboxing is swallowed by the empty
					// catch below, so a tap on a row that cannot be resolved does nothing.
					if (arg2 <= size) {
						Map<String, Object> map = data.get(arg2);
						Integer type = (Integer) map.get("type");
						// Type 1 opens the image dialog, and any other value opens the sound
						// dialog; both receive the whole row map.
						if (type == 1) {
							dialog.showView(map);
						} else {
							soundDialog.showView(map);
						}
					}
				} catch (Exception e) {
				}

			}
		});
		// The first page is requested right away. The listener registered next routes later
		// pull-up gestures to onLoadMore.
		loadSendList();
		listView.setXListViewListener(this);

		IntentFilter filter = new IntentFilter();
		// The action is a plain custom string, not a platform constant. A sender must use exactly
		// this string, and onReceive compares against it again.
		filter.addAction("Intent.ACTION_USER_CHANGE");
		userReceiver = new UserReceiver();
		registerReceiver(userReceiver, filter);
		
		MobclickAgent.onEvent(this, "e250");

	}

	/**
	 * Reads the stored user array: index 0 is the name, 1 the image URL and 3 the city. The URL is
	 * set as the ImageView's tag, so the async callback updates the image only while user_img
	 * still carries that URL. loadDrawable's return value is shown at once, and the callback sets
	 * the loaded drawable later.
	 */
	private void setText() {
		String[] info = AccessTokenKeeper.readUser(UserActivity.this);
		no_bind_lay.setVisibility(View.GONE);
		btnExit.setVisibility(View.VISIBLE);
		bind_lay.setVisibility(View.VISIBLE);
		user_name.setText(info[0]);
		user_img.setTag(info[1]);
		user_city.setText(info[3]);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		Drawable cacheImage = asyncImageLoader.loadDrawable(info[1],
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) user_img
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		user_img.setImageDrawable(cacheImage);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_exit:
			// Clearing the saved token logs the user out. Only these three views change, and the
			// loaded list stays as it is.
			AccessTokenKeeper.clear(UserActivity.this);
			btnExit.setVisibility(View.GONE);
			bind_lay.setVisibility(View.GONE);
			no_bind_lay.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler is a static field on ShareClickListener. It is null when no authorisation
		// flow was started, and then the result is ignored.
		if (ShareClickListener.mSsoHandler != null) {
			ShareClickListener.mSsoHandler.authorizeCallBack(requestCode, resultCode,
					data);
		}
	}

	/**
	 * Reads the list object it was given, so it sees every row the activity appends. getItem
	 * returns the position, not the row.
	 */
	class SendAdapter extends BaseAdapter {
		private List<Map<String, Object>> data;
		ImageThumbnail imageThumbnail;

		public SendAdapter(List<Map<String, Object>> data) {
			this.data = data;
			imageThumbnail = new ImageThumbnail();
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			final Map<String, Object> map = data.get(position);
			// A row view is inflated once and its child views are cached in a ViewHolder stored as
			// the view's tag; recycled views reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(UserActivity.this).inflate(
						R.layout.user_item, null);
				viewHolder = new ViewHolder();
				viewHolder.view = (TextView) convertView
						.findViewById(R.id.draft_view);
				viewHolder.score = (TextView) convertView
						.findViewById(R.id.draft_score);
				viewHolder.photo = (ImageView) convertView
						.findViewById(R.id.draft_photo);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.draft_date);
				viewHolder.img_address = (TextView) convertView
						.findViewById(R.id.draft_image_address);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.draft_address);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.draft_time);
				viewHolder.voiceTime = (TextView) convertView
						.findViewById(R.id.draft_voiceTime);
				viewHolder.imageLayout = (RelativeLayout) convertView
						.findViewById(R.id.draft_image);
				viewHolder.soundLayout = (RelativeLayout) convertView
						.findViewById(R.id.draft_sound);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			int type = (Integer) map.get("type");
			String createTime = (String) map.get("shortTime");
			String address = (String) map.get("address");
			// Rows are recycled, so each branch sets the visibility of both layouts. Otherwise a
			// view last used for a sound row could still show its sound layout.
			if (type == 1) {
				viewHolder.imageLayout.setVisibility(View.VISIBLE);
				viewHolder.soundLayout.setVisibility(View.GONE);
				viewHolder.date.setText(createTime);
				String uv = (String) map.get("uv");
				viewHolder.view.setText(uv);
				Integer store = (Integer) map.get("store");
				// String.valueOf on a null "store" gives the text "null" rather than throwing.
				viewHolder.score.setText(String.valueOf(store));
				String path = (String) map.get("path");
				viewHolder.img_address.setText(address);
				// The path is set as the photo's tag before loading. The callback looks the view
				// up in listView by that tag, so a row recycled for another path is not
				// overwritten. Thumbnails are requested at 50 by 50.
				viewHolder.photo.setTag(path);
				Bitmap  bitmap = imageThumbnail.loadBitmap(path, 50, 50,
						new ImageThumbnail.ImageThumbnailCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(bitmap);
								}
							}
						});
				
				viewHolder.photo.setImageBitmap(bitmap);

			} else {
				viewHolder.soundLayout.setVisibility(View.VISIBLE);
				viewHolder.imageLayout.setVisibility(View.GONE);
				// The duration is shown with a trailing double quote, so "12" appears as 12".
				viewHolder.voiceTime.setText((String) map.get("voiceTime")
						+ "\"");
				viewHolder.time.setText(createTime);
				viewHolder.address.setText(address);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView view;
		TextView score;
		ImageView photo;
		TextView date;
		TextView img_address;
		TextView address;
		TextView time;
		TextView voiceTime;
		RelativeLayout imageLayout, soundLayout;
		Button delete;
	}

	@Override
	public void onLoadMore() {
		loadSendList();

	}

	/**
	 * Does nothing while a load is already running. Otherwise one task fetches the next page and
	 * appends it.
	 */
	private void loadSendList() {
		if (hasTask) {
			new AsyncTask<Void, Void, List<Map<String, Object>>>() {

				@Override
				protected List<Map<String, Object>> doInBackground(Void... arg0) {
					// The offset is the current row count, so with 40 rows loaded the next page
					// starts at 40.
					return loadData(data.size());
				}

				@Override
				protected void onPreExecute() {
					hasTask = false;
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(List<Map<String, Object>> result) {
					listView.stopLoadMore();
					hasTask = true;
					// For a non-empty page, the isend label is shown and the rows are appended.
					// The footer stays only if a full page of 20 came back: 20 rows keep it and 7
					// rows hide it. A null or empty result also hides it.
					if (result != null && result.size() > 0) {
						isend.setVisibility(View.VISIBLE);
						data.addAll(result);
						listView.setVisibility(View.VISIBLE);
						sendAdapter.notifyDataSetChanged();
						if (result.size() < 20) {
							listView.showFoot(false);
						} else {
							listView.showFoot(true);
						}
					} else {
						listView.showFoot(false);
					}
					super.onPostExecute(result);
				}

			}.execute();
		}
	}

	/**
	 * Runs on the background thread and uses the device id as the user key. updateUserHuDong is
	 * called before each page query, and each query asks for 20 rows starting at size.
	 */
	private List<Map<String, Object>> loadData(int size) {
		String uuid = Util.getDeviceId(this);
		huDongService.updateUserHuDong(uuid);
		return huDongService.listByUser(uuid, 0,
				size, 20);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(userReceiver);
	}
	
	class UserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("Intent.ACTION_USER_CHANGE")) {
				setText();
			}
			
		}
		
	}
}
