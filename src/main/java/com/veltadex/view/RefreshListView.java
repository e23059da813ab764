/*
 * A ListView with a pull-to-refresh header row, hidden at rest by negative top padding and
 * revealed as the user drags down from the top of the list. Touch events drive the DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING states, and changeHeaderView redraws the
 * arrow, spinner, text and padding for the current state. Releasing past the full header height
 * calls onRefresh, which pins the header open and notifies the listener. The owner must call
 * onRefreshComplete when loading ends; until then the state stays REFRESHING and further pulls are
 * ignored.
 */
package com.veltadex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表，只有一个表头行（refresh_header）
 */
public class RefreshListView extends ListView {

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// The header follows the finger at a third of its distance.
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview, lastUpdatedTextView;
	/**
	 * headContentHeight is measured once in init. startY is where the current drag was first seen
	 * with the list at its top.
	 */
	private int headContentHeight, startY, state = DONE;
	/**
	 * True once the current gesture has a startY; cleared on up or cancel.
	 */
	private boolean isRecorded;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.refresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured unconstrained before any layout, because the hiding padding needs the header's
		// natural height.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Callers count this one header row: item positions start at 1.
		addHeaderView(headView, null, false);
		// Starts in DONE, which sets the padding to minus the height and so hides the header.
		changeHeaderView();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Shows the header in the refreshing state and calls the listener.
	 */
	public void onRefresh() {
		// Can also be called directly to show loading without a drag; changeHeaderView then sets
		// the padding to 0, so the whole header is visible.
		state = REFRESHING;
		changeHeaderView();
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		// Returning to DONE hides the header again through the negative padding.
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.update) + "："
				+ new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag is recorded here only if it starts with the first row visible; otherwise the
			// move case records it once the list reaches the top.
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Handles drags that began mid-list: the point where the top is reached becomes the
			// start.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = tempY;
			}
			if (isRecorded && state != REFRESHING) {
				// Finger travel is divided by RATIO. With a 60 px header, a 90 px drag gives
				// offset 30 (PULL_TO_REFRESH), 180 px or more gives 60 or more
				// (RELEASE_TO_REFRESH), and dragging up gives DONE.
				int offset = (tempY - startY) / RATIO;
				int newState = offset <= 0 ? DONE : (offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				if (newState != state) {
					state = newState;
					changeHeaderView();
				}
				if (state != DONE) {
					// Padding offset - height shows offset pixels of the header: offset 30 of 60
					// gives padding -30. setSelection(0) keeps the list scrolled to the header
					// while it grows.
					headView.setPadding(0, offset - headContentHeight, 0, 0);
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past the threshold starts the refresh, and a shorter pull snaps back. DONE
			// and REFRESHING stay as they are.
			if (state == RELEASE_TO_REFRESH) {
				onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			}
			isRecorded = false;
			break;
		}
		// Always passed on to ListView, so normal scrolling and clicks still work.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow is turned 180 degrees while releasing would refresh.
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Padding 0 shows the header at its natural height during loading.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			// A negative full height moves the header above the list's top edge.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

}
