/*
 * Runs a two-step camera flow. First comes a viewfinder where the user swipes between watermark
 * images. Then comes a preview of the captured photo, cropped and watermarked, with retake and
 * upload buttons. The watermarks are built on a worker thread and may arrive before or after the
 * viewfinder is ready, so bindMarks is called from both places. The camera opens in onResume and
 * is released in onPause, and the preview starts only once both camera and surface exist. Upload
 * passes the saved file path and the incoming extras to SendPhotoActivity.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.veltadex.R;
import com.veltadex.pojo.Line;
import com.veltadex.service.LineService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.Util;
import com.veltadex.view.CameraView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拍照上报：取景、选水印、预览后上传
 */
public class TakePhotoActivity extends Activity implements SurfaceHolder.Callback {

	Camera camera;
	SurfaceHolder holder;
	ViewFlipper guidePages;
	LinearLayout viewGroup;
	LineService lineService = new LineService(this);
	//六种水印及当前选中
	List<Bitmap> marks = new ArrayList<Bitmap>();
	int current;
	int lineId;
	double lat, lng;
	/**
	 * imagePath is set by SaveTask after the JPEG is written, and read when uploading.
	 */
	String address, city, imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		lineId = intent.getIntExtra("lineId", 0);
		lat = intent.getDoubleExtra("lat", 0);
		lng = intent.getDoubleExtra("lng", 0);
		address = intent.getStringExtra("address");
		city = intent.getStringExtra("city");
		initTake();
		//生成水印
		new AsyncTask<Void,Void,List<Bitmap>>() {
			@Override
			protected List<Bitmap> doInBackground(Void... params) {
				Line line = lineService.find(lineId);
				// find must return a line for lineId. Its number and name, the current date, the
				// address and the city go into every watermark.
				return Util.getWaterBitmap(TakePhotoActivity.this, line.getLineNo(), line.getName(), Constant.getDate(new Date()), address, city);
			}
			@Override
			protected void onPostExecute(List<Bitmap> result) {
				marks.addAll(result);
				bindMarks();
			}
		}.execute();
	}

	//取景界面
	private void initTake() {
		// Also used for retake. Setting the layout again creates a new surface, whose
		// surfaceCreated restarts the camera preview.
		setContentView(R.layout.fragment_take_ticket);
		((CameraView) findViewById(R.id.take_ticket_surfaceview)).getHolder().addCallback(this);
		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		findViewById(R.id.take_ticket_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.take_ticket_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the JPEG callback is supplied. camera is non-null only between onResume and
				// onPause.
				if (camera != null) camera.takePicture(null, null, jpegCallback);
			}
		});
		bindMarks();
	}

	private void bindMarks() {
		// Nothing can be shown until the watermarks load; the later call from onPostExecute fills
		// the pages.
		if (marks.isEmpty()) return;
		// Clearing first stops a second call, from a retake or a late load, from adding duplicate
		// pages and dots.
		guidePages.removeAllViews();
		viewGroup.removeAllViews();
		for (Bitmap mark : marks) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.CENTER);
			page.setImageBitmap(mark);
			guidePages.addView(page);
			viewGroup.addView(new ImageView(this));
		}
		//左右滑动切换水印
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what lets the detector see the rest of the gesture and
				// report flings.
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling (negative velocity) shows the next page, and any other fling
				// the previous one. The flipper wraps at both ends, so next from the last page
				// returns to page 0.
				if (velocityX < 0) guidePages.showNext(); else guidePages.showPrevious();
				select(guidePages.getDisplayedChild());
				return true;
			}
		});
		guidePages.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		// Restores the previously chosen watermark when the pages are rebuilt after a retake.
		guidePages.setDisplayedChild(current);
		select(current);
	}

	//选中水印，更新指示点
	void select(int position) {
		current = position;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			((ImageView) viewGroup.getChildAt(i)).setImageResource(i == position ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
		}
	}

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			new SaveTask().execute(data);
		}
	};

	//裁剪为640*640，加水印后保存
	class SaveTask extends AsyncTask<byte[],Void,Bitmap> {
		@Override
		protected Bitmap doInBackground(byte[]... params) {
			try {
				Bitmap shot = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
				int w = shot.getWidth(), h = shot.getHeight();
				// 取景框在预览中居中，边长640，按预览宽度折算到照片上
				int side = Math.min(w, h);
				// When CameraView.x exceeds CAMERA_WIDTH, the square shrinks in proportion.
				// Example with CAMERA_WIDTH 640 and CameraView.x 960: a 1600x1200 shot gives side
				// 1200, then 1200*640/960 = 800, so the crop starts at (400, 200).
				if (CameraView.x > Constant.CAMERA_WIDTH) side = side * Constant.CAMERA_WIDTH / CameraView.x;
				Matrix matrix = new Matrix();
				// Scales the square to CAMERA_WIDTH by CAMERA_HEIGHT; in the example above both
				// factors are 640/800 = 0.8. A landscape shot is also rotated 90 degrees, matching
				// the preview's display orientation.
				matrix.postScale((float) Constant.CAMERA_WIDTH / side, (float) Constant.CAMERA_HEIGHT / side);
				if (w > h) matrix.postRotate(90);
				Bitmap crop = Bitmap.createBitmap(shot, (w - side) / 2, (h - side) / 2, side, side, matrix, true);
				Bitmap photo = Bitmap.createBitmap(Constant.CAMERA_WIDTH, Constant.CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(photo);
				canvas.drawBitmap(crop, 0, 0, null);
				// Uses the selection at save time. If the watermarks have not loaded yet, the
				// photo is saved without one.
				if (current < marks.size()) canvas.drawBitmap(marks.get(current), 0, 0, null);
				File dir = new File(Constant.SDCARD + Constant.SDCARD_PHOTO);
				dir.mkdirs();
				File file = new File(dir, System.currentTimeMillis() + ".jpg");
				FileOutputStream out = new FileOutputStream(file);
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				imagePath = file.getAbsolutePath();
				return photo;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in decoding, cropping or writing returns null, and onPostExecute
				// then does not switch to the preview.
				return null;
			}
		}
		@Override
		protected void onPostExecute(Bitmap photo) {
			if (photo != null) showPreview(photo);
		}
	}

	//预览界面
	private void showPreview(Bitmap photo) {
		setContentView(R.layout.fragment_ticket_preview);
		((ImageView) findViewById(R.id.ticket_preview)).setImageBitmap(photo);
		findViewById(R.id.ticket_rework_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initTake();
			}
		});
		findViewById(R.id.ticket_upload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TakePhotoActivity.this, SendPhotoActivity.class);
				intent.putExtra("imagePath", imagePath);
				intent.putExtra("lineId", lineId);
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				// A missing address is sent as an empty string. Finishing means back does not
				// return to this camera screen.
				intent.putExtra("address", address == null ? "" : address);
				startActivity(intent);
				finish();
			}
		});
	}

	private void startPreview() {
		// onResume and surfaceCreated can run in either order, so both call this. The preview
		// starts only once both camera and holder are set.
		if (camera == null || holder == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder stops a later onResume from starting a preview on a destroyed
		// surface.
		this.holder = null;
		if (camera != null) camera.stopPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		startPreview();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			// Releasing in onPause frees the camera. onResume opens it again and restarts the
			// preview if the surface still exists.
			camera.release();
			camera = null;
		}
		MobclickAgent.onPause(this);
	}
}
