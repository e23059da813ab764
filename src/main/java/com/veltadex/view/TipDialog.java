/*
 * Builds and updates centered tip dialogs over the loading layout from string and drawable
 * resource ids. Each createDialog call builds and returns a new TipDialog rather than changing the
 * instance it is called on, and keeps it in tipDialog. updateView then switches an existing dialog
 * between a spinner state and an icon state.
 */
package com.veltadex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.R;

public class TipDialog extends Dialog {

	private TipDialog tipDialog = null;

	public TipDialog(Context context) {
		super(context, R.style.TipDialog);
	}

	/**
	 * 根据资源来创建dialog
	 * 
	 * @param idStr
	 * @return TipDialog
	 */
	public TipDialog createDialog(int idStr) {
		tipDialog = new TipDialog(getContext());
		tipDialog.setContentView(R.layout.loading);
		TextView textTip = (TextView) tipDialog.findViewById(R.id.tip_text);
		textTip.setText((getContext().getResources().getString(idStr)));
		textTip.setVisibility(View.VISIBLE);
		// 居中显示
		tipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return tipDialog;
	}

	/**
	 * 根据资源来创建dialog
	 * 
	 * @param idStr
	 * @param idDrawable
	 * @return TipDialog
	 */
	public TipDialog createDialog(int idStr, int idDrawable) {
		tipDialog = new TipDialog(getContext());
		tipDialog.setContentView(R.layout.loading);
		// An idDrawable of 0 means no icon: the progress view keeps its layout default and only
		// the text is set.
		if (idDrawable != 0) {
			tipDialog.findViewById(R.id.tip_progress)
					.setVisibility(View.GONE);
			ImageView imgView = (ImageView) tipDialog
					.findViewById(R.id.tip_icon);
			imgView.setBackgroundResource(idDrawable);
			imgView.setVisibility(View.VISIBLE);
		}

		TextView textTip = (TextView) tipDialog.findViewById(R.id.tip_text);
		textTip.setText((getContext().getResources().getString(idStr)));
		textTip.setVisibility(View.VISIBLE);

		// 居中显示
		tipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return tipDialog;
	}

	/**
	 * 根据资源来更新dialog
	 * 
	 * @param idDrawable
	 * @param idStr
	 */
	public void updateView(int idDrawable, int idStr) {
		// The progress view is hidden even when idDrawable is 0 and no icon takes its place.
		findViewById(R.id.tip_progress).setVisibility(View.GONE);

		if (idDrawable != 0) {
			ImageView imgView = (ImageView) findViewById(R.id.tip_icon);
			imgView.setBackgroundResource(idDrawable);
			imgView.setVisibility(View.VISIBLE);
		}

		TextView textTip = (TextView) findViewById(R.id.tip_text);
		textTip.setText(getContext().getResources().getString(idStr));
		textTip.setVisibility(View.VISIBLE);
	}

	public void updateView(int idStr) {
		// Shows the spinner again but leaves the icon's visibility unchanged, so an icon set by an
		// earlier call stays visible.
		findViewById(R.id.tip_progress).setVisibility(View.VISIBLE);
		TextView textTip = (TextView) findViewById(R.id.tip_text);
		textTip.setText(getContext().getResources().getString(idStr));
		textTip.setVisibility(View.VISIBLE);
	}

}
