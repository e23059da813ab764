/*
 * Backs the line-switching popup, whose list mixes three kinds of entry. A null entry shows blank,
 * an empty map shows the nearby-lines heading, and a line map with name, type, id and lineNo shows
 * its cover icon. The two non-line kinds cannot be selected. Cover icons come from one
 * AsyncImageLoader per adapter; the icon URL is set as the ImageView's tag, so a late download
 * lands only on a row that still shows that URL, not on a row recycled for another line.
 */
package com.veltadex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.R;

import java.util.List;
import java.util.Map;

/**
 * 线路切换弹出框适配器：关注的线路，空行分隔后为附近线路
 */
public class MessageAdapter extends BaseAdapter {

	private List<Map<String, Object>> data;
	private Context context;
	AsyncImageLoader asyncImageLoader;

	public MessageAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return (data == null) ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Declares that some rows are disabled; isEnabled below decides which ones.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Null entries and the empty separator map are no line and cannot be picked.
		Map<String, Object> map = data.get(position);
		return map != null && !map.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.line_message_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tab_line_item_name);
			holder.image = (ImageView) convertView.findViewById(R.id.tab_line_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = data.get(position);
		if (map == null) {
			holder.name.setText("");
			// Clearing the tag keeps a pending download from matching this recycled row.
			holder.image.setTag(null);
			holder.image.setVisibility(View.GONE);
		} else if (map.isEmpty()) {
			holder.name.setText("附近线路");
			holder.image.setTag(null);
			holder.image.setVisibility(View.GONE);
		} else {
			holder.name.setText((String) map.get("name"));
			holder.image.setVisibility(View.VISIBLE);
			// The line's cover icon, as in LineAdapter: type 3 lines are named by id.
			Object no = Integer.valueOf(3).equals(map.get("type")) ? map.get("id") : map.get("lineNo");
			String imgUrl = "http://static.roadinfo.example/cover/line/" + no + "@2x.png";
			holder.image.setTag(imgUrl);
			Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// Looked up by tag in the list instead of through holder, because by the time
					// the download ends this row may show another line.
					ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl);
					if (imageViewByTag != null) imageViewByTag.setImageDrawable(imageDrawable);
				}
			});
			// On a cache miss this sets null, which clears the old icon until the callback fills
			// it.
			holder.image.setImageDrawable(cachedImage);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView image;
	}

}
