/*
 * Collects a contact email and feedback text, validates them and posts them to a server in the
 * background. The send button and the keyboard's send action both go through check(), which calls
 * send() only when every rule passes. The keyboard's next action validates just the email. The
 * shared flag blocks a second submission while one is in flight, and the server's reply text
 * decides whether a success or failure toast is shown.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.veltadex.R;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 意见反馈
 * 
 * */
public class FeedbackActivity extends Activity {
	
	EditText ed_mail,ed_content;
	Button btn_send,btn_back;
	/**
	 * True while no submission is in flight; send() does nothing while it is false.
	 */
	boolean flag=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feedback);
		findView();
	}
	private void findView() {
		ed_mail=(EditText) this.findViewById(R.id.mail);
		ed_content=(EditText) this.findViewById(R.id.content);
		btn_send=(Button) this.findViewById(R.id.btn_send);
		btn_back=(Button)this.findViewById(R.id.btn_back);
		
		btn_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mail = ed_mail.getText().toString();
				String content = ed_content.getText().toString();
				check(mail, content);
			}
		});
		OnEditorActionListener oe = new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String mail = ed_mail.getText().toString();
				String content = ed_content.getText().toString();
				/* 下一项时校验邮箱，发送时关闭软键盘并提交 */
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String msg = "";
					if ("".equals(mail)) {
						msg = "请填写您的邮箱！";
					} else if (!isEmail(mail)) {
						msg = "邮箱格式不正确！";
					} else {
						ed_mail.setBackgroundResource(R.drawable.search_bg);
					}
					if (!"".equals(msg))
						Util.showToast(FeedbackActivity.this, msg);
				}
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					check(mail, content);
				}
				// Returning false leaves the action unconsumed, so the keyboard's default
				// handling, such as moving focus on next, still runs.
				return false;
			}
		};

		ed_mail.setOnEditorActionListener(oe);
		ed_content.setOnEditorActionListener(oe);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
	}
	/**
	 * 判断是否是邮箱格式；
	 * */
	private boolean isEmail(String email){
		    String str="^\\w+@[\\w-]+\\.(com\\.cn|com|cn)$";
		    Pattern  pattern=Pattern.compile(str);
		    Matcher mat=pattern.matcher(email);
		    return mat.find();
	}
	/**
	 * The checks run in order: empty mail, mail format, empty content, then content over 200
	 * characters. Only the first failure is shown. send() runs only if every check passes.
	 */
	private void check( String mail, String content) {
		String msg="";
		boolean valid=true;
		if ("".equals(mail)) {
			valid=false;
			msg="请填写您的邮箱！";
		}else if(!isEmail(mail)){
			valid=false;
			msg="邮箱格式不正确！";
		}else if ("".equals(content)) {
			valid=false;
			msg="请填写内容！";
		}else if(content.length()>200){
			valid=false;
			msg="内容信息太长！";
		}
		
		if (valid) {
			send();
		} else {
			Util.showToast(FeedbackActivity.this, msg);
		}
	}
	
	private void send() {
		// The fields are read again here rather than reusing the values that check() validated.
		final String mail = ed_mail.getText().toString();
		final String content = ed_content.getText().toString();
		// A request made while another is in flight is dropped silently, with no toast.
		if (flag) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							5);
					nameValuePairs.add(new BasicNameValuePair("contact",// 联系方式
							mail));
					nameValuePairs.add(new BasicNameValuePair("content",// 建议
							content));

					String result = "";
					// Any exception leaves result as the empty string, which onPostExecute reports
					// as a failure.
					try {
						result = JacksonUtil
								.post("http://api.highway-app.example/i/adviceSave",
										nameValuePairs);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void onPreExecute() {
					// This runs on the UI thread before the background work, so the flag is
					// cleared before a second tap could start another request.
					flag=false;
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(String result) {
					// Only a reply of exactly "success" counts as success; anything else,
					// including the empty string from a failed request, shows the failure message.
					result = ("success".equals(result) ? "提交成功" : "提交失败");
					flag=true;
					Util.showToast(FeedbackActivity.this, result);
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
}
