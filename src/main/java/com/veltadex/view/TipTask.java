/*
 * Closes a TipDialog about 1.5 s after execute: the background thread sleeps, then onPostExecute
 * dismisses the dialog on the main thread if it is still showing.
 */
package com.veltadex.view;

import android.os.AsyncTask;

/**
 * 提示框显示片刻后自动关闭
 */
public class TipTask extends AsyncTask<TipDialog, Void, TipDialog> {

	@Override
	protected TipDialog doInBackground(TipDialog... params) {
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		return params[0];
	}

	@Override
	protected void onPostExecute(TipDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPostExecute(dialog);
	}

}
