/*
 * Handles a share button and the Sina sign-in buttons. A click with type 0 opens a chooser whose
 * first row posts to Sina Weibo and whose other rows send the text through the system share sheet;
 * any other type signs in to Sina unless a stored token is still valid. Signing in stores the
 * token, then fetches and stores the profile, and posts right after when it started from a share.
 * The text comes from the static share_text, and results show as toasts on the UI thread.
 */
package com.veltadex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.Constant;
import com.veltadex.utils.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享（新浪微博、微信）与新浪微博绑定
 */
public class ShareClickListener implements View.OnClickListener {

	/**
	 * The text to share, set by the screens; '#' separates its fields.
	 */
	public static String share_text;
	/**
	 * Kept so the host's onActivityResult can hand the SSO result to it.
	 */
	public static SsoHandler mSsoHandler;

	Activity activity;
	String picPath;
	/**
	 * 0 share chooser; 3 the Sina button in settings, 4 bind the Sina account: both sign in.
	 */
	int type;

	/**
	 * Leaves type at 0, so a click on this listener opens the share chooser.
	 */
	public ShareClickListener(Activity activity, String picPath) {
		this.activity = activity;
		this.picPath = picPath;
	}

	public ShareClickListener(Activity activity, int type, String text) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		// Every type but 0 goes to the sign-in branch; with a stored token still valid it only
		// shows the already-bound toast.
		if (type == 0) {
			showShare();
		} else if (AccessTokenKeeper.readAccessToken(activity).isSessionValid()) {
			Util.showToast(activity, "已绑定新浪微博");
		} else {
			authSina(false);
		}
	}

	private void showShare() {
		// share_item: 0 Sina Weibo, 1 WeChat friends, 2 WeChat moments.
		String[] items = activity.getResources().getStringArray(R.array.share_item);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.complete_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// Only row 0 is Sina, so every other row gets the WeChat icon.
				tv.setCompoundDrawablesWithIntrinsicBounds(position == 0 ? R.drawable.weibo_icon : R.drawable.weixin_icon, 0, 0, 0);
				return tv;
			}
		};
		new AlertDialog.Builder(activity).setTitle(R.string.share_to)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rows 1 and 2 both take the same WeChat path.
						if (which == 0) {
							shareSina();
						} else {
							shareWeixin();
						}
					}
				}).show();
	}

	private String getText() {
		// Falls back to the string resource when no screen has set share_text; for example
		// "G2#济南#拥堵" becomes "G2 济南 拥堵".
		String text = share_text == null ? activity.getString(R.string.share_text) : share_text;
		return text.replace("#", " ");
	}

	private void shareSina() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
		if (accessToken.isSessionValid()) {
			new SinaShareTask().execute(accessToken);
		} else {
			// Signs in first; the share follows once the account is bound.
			authSina(true);
		}
	}

	private void shareWeixin() {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, Constant.APP_ID);
		api.registerApp(Constant.APP_ID);
		// The WeChat API offers no message sending here: the text goes through the system's share
		// chooser, where WeChat is one of the targets.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getText());
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
	}

	private void authSina(final boolean share) {
		Weibo weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.app.example");
		// Stored in the static field before authorize runs, so the host can pass its activity
		// result on while sign-in is under way.
		mSsoHandler = new SsoHandler(activity, weibo);
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				String uid = values.getString("uid");
				// The token is built from the bundle's access_token and expires_in; an invalid one
				// is dropped, with no token saved and no message.
				Oauth2AccessToken accessToken = new Oauth2AccessToken(values.getString("access_token"), values.getString("expires_in"));
				if (accessToken.isSessionValid()) {
					// The token is kept first, so a later click finds a valid session even if the
					// profile request fails.
					AccessTokenKeeper.keepAccessToken(activity, accessToken);
					getInfo(uid, accessToken);
					if (share) {
						new SinaShareTask().execute(accessToken);
					}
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
		});
	}

	/**
	 * Stores the Sina profile and tells the screens, as SendPhotoActivity.getInfo does.
	 */
	private void getInfo(final String uid, Oauth2AccessToken accessToken) {
		// The uid string is parsed as a long; the reply must hold name, avatar_large and location,
		// or getString throws and nothing is stored.
		new UsersAPI(accessToken).show(Long.valueOf(uid), new RequestListener() {
			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String name = jsonObject.getString("name");
					String image_url = jsonObject.getString("avatar_large");
					String location = jsonObject.getString("location");
					AccessTokenKeeper.keepUser(activity, uid, name, image_url, location);
					// Sent only after the profile is stored, so receivers of this action read the
					// new user.
					activity.sendBroadcast(new Intent("Intent.ACTION_USER_CHANGE"), null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onIOException(IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onError(WeiboException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Posts the share text to Sina, with the share picture when there is one.
	 */
	class SinaShareTask extends AsyncTask<Oauth2AccessToken, Void, Void> {

		/**
		 * The upload's listener reports the result, so this returns null and onPostExecute has
		 * nothing to do.
		 */
		@Override
		protected Void doInBackground(Oauth2AccessToken... params) {
			// picPath names the file Util.getSharePic writes under Constant.SDCARD + SDCARD_PIC.
			String pic = picPath == null ? null : Util.getSharePic(ShareClickListener.class);
			new StatusesAPI(params[0]).upload(getText(), pic, null, null, new RequestListener() {
				@Override
				public void onComplete(String response) {
					showResult("分享成功");
				}

				@Override
				public void onIOException(IOException e) {
					showResult("分享失败");
				}

				@Override
				public void onError(WeiboException e) {
					showResult("分享失败");
				}
			});
			return null;
		}
	}

	private void showResult(final String text) {
		// Posts the toast to the UI thread, so the upload callbacks can call this from whatever
		// thread delivers them.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.showToast(activity, text);
			}
		});
	}

}
