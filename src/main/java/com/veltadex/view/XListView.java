/*
 * A ListView with a load-more footer and no header. Loading starts when the footer is tapped or a
 * scroll comes to rest with the footer row visible, and calls the listener's onLoadMore; the
 * caller must call stopLoadMore when the page arrives to allow the next one, and showFoot(false)
 * once there are no more pages. Loading stays off until setPullLoadEnable(true).
 */
package com.veltadex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;

/**
 * 上拉加载更多列表：只有表尾（load_more_footer），没有表头
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private View footerView, footerContent;
	private ProgressBar footerProgressBar;
	private TextView footerHint;
	private IXListViewListener listViewListener;
	/**
	 * loading blocks repeated onLoadMore calls until stopLoadMore clears it.
	 */
	private boolean enablePullLoad, showFoot = true, loading;

	public interface IXListViewListener {
		public void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		footerView = LayoutInflater.from(context).inflate(R.layout.load_more_footer, null);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Not selectable: a tap on the footer never reaches the item click listener.
		addFooterView(footerView, null, false);
		// The list listens to its own scrolls; a caller's setOnScrollListener would replace this.
		super.setOnScrollListener(this);
		stopLoadMore();
		updateFoot();
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		updateFoot();
	}

	public void setXListViewListener(IXListViewListener l) {
		listViewListener = l;
	}

	public void stopLoadMore() {
		loading = false;
		footerProgressBar.setVisibility(View.GONE);
		footerHint.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the footer once the last page has arrived.
	 */
	public void showFoot(boolean show) {
		showFoot = show;
		updateFoot();
	}

	private void updateFoot() {
		// Only the footer's content is hidden; the footer row itself stays in the list.
		footerContent.setVisibility(enablePullLoad && showFoot ? View.VISIBLE : View.GONE);
	}

	private void startLoadMore() {
		// A hidden footer, a load in progress or no listener each make this a no-op.
		if (!enablePullLoad || !showFoot || loading || listViewListener == null) {
			return;
		}
		loading = true;
		footerProgressBar.setVisibility(View.VISIBLE);
		footerHint.setVisibility(View.GONE);
		listViewListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A scroll by the user that comes to rest on the footer loads the next page.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

}
