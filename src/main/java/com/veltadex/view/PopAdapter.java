/*
 * Backs a filter popup whose rows are key/value entries: the key is shown as text, and kind plus
 * the value names the drawable for the row's icon. Rows reuse views through a ViewHolder in the
 * tag. Every row sets both the icon and its visibility, so recycled rows never keep a stale icon.
 */
package com.veltadex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.Util;

import java.util.List;
import java.util.Map;

/**
 * 筛选弹出框适配器：文字为键，图标为 kind+值
 */
public class PopAdapter extends BaseAdapter {

	/**
	 * Rows follow this list's order, and getItem returns the entry itself.
	 */
	private List<Map.Entry<String, String>> data;
	private Context context;
	String kind;

	/**
	 * resource is the popup container callers pass; the rows are line_event_pop_item.
	 */
	public PopAdapter(Context context, int resource, String kind, List<Map.Entry<String, String>> data) {
		this.context = context;
		this.kind = kind;
		this.data = data;
	}

	@Override
	public int getCount() {
		return (data == null) ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.line_event_pop_item, null);
			holder = new ViewHolder();
			holder.logo = (ImageView) convertView.findViewById(R.id.event_logo);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map.Entry<String, String> entry = data.get(position);
		holder.text.setText(entry.getKey());
		// The "all" entries (e.g. accident9, level4, service0) have no drawable: no icon then.
		int resId = Util.getResId(context, kind + entry.getValue());
		if (resId != 0) {
			holder.logo.setImageResource(resId);
			holder.logo.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned with
			// rows that have an icon.
			holder.logo.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView logo;
		TextView text;
	}

}
