/*
 * Adapts a list of nearby service points, each a map with type, title, lineName, description and
 * an optional distance. Rows reuse their views through a ViewHolder kept in the view's tag.
 * getView resets every view it may change before filling it, so recycled rows carry nothing over.
 * The distance text appears only when the adapter was built with showDistance and the row has a
 * distance.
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
 * 附近服务点列表适配器
 */
public class LocationAdapter extends BaseAdapter {

	/**
	 * getCount reads this list on every call, so a null list shows no rows.
	 */
	private List<Map<String, Object>> data;
	private Context context;
	boolean showDistance;

	public LocationAdapter(Context context, List<Map<String, Object>> data, boolean showDistance) {
		this.context = context;
		this.data = data;
		this.showDistance = showDistance;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, so the layout params of the XML root are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.tab_location_item, null);
			holder = new ViewHolder();
			holder.logo = (ImageView) convertView.findViewById(R.id.server_logo);
			holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.lineName = (TextView) convertView.findViewById(R.id.list_item_lineName);
			holder.num = (TextView) convertView.findViewById(R.id.list_item_num);
			holder.v1 = convertView.findViewById(R.id.img_v1);
			holder.v2 = convertView.findViewById(R.id.img_v2);
			holder.v3 = convertView.findViewById(R.id.img_v3);
			holder.v4 = convertView.findViewById(R.id.img_v4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = data.get(position);
		// Point types 1, 2, 3 and 5 have the icons lserver1/2/3/5; other types show none.
		holder.logo.setImageResource(Util.getResId(context, "lserver" + map.get("type")));
		holder.title.setText((String) map.get("title"));
		holder.lineName.setText((String) map.get("lineName"));
		// A recycled row must not keep the facility icons of its previous point.
		holder.v1.setVisibility(View.GONE);
		holder.v2.setVisibility(View.GONE);
		holder.v3.setVisibility(View.GONE);
		holder.v4.setVisibility(View.GONE);
		Util.setServerLogo((String) map.get("description"), holder.v1, holder.v2, holder.v3, holder.v4);
		// distance is in km and only present when a position was known.
		Object distance = map.get("distance");
		if (showDistance && distance != null) {
			// distance may be a Number or a String, since it goes through toString: 2.345 shows as
			// 2.3km. The format uses the default locale, so some locales print a comma.
			holder.num.setText(String.format("%.1fkm", Double.valueOf(distance.toString())));
			holder.num.setVisibility(View.VISIBLE);
		} else {
			holder.num.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * One per inflated row, kept in the row's tag so findViewById runs only once per row.
	 */
	static class ViewHolder {
		ImageView logo;
		TextView title, lineName, num;
		View v1, v2, v3, v4;
	}

}
