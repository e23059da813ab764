/*
 * Binds a list of event maps to rows that show a colour marker, two texts and a relative time.
 * getView reuses rows through a ViewHolder, picks the marker drawable by building a resource name
 * from the event's level and from the code that Constant.getEMap gives for its exceptionReason,
 * and resolves that name through Util.getResId.
 */
package com.veltadex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.Constant;
import com.veltadex.utils.Util;

import java.util.List;
import java.util.Map;

/**
 * 首页线路异常绑定适配器
 */
public class EventAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> data;
	private Context context;
	Map<String,String> emap;
	/**
	 * Shared scratch value, reset for every row in getView, so one row never inherits another
	 * row's level.
	 */
	int level=0;
 
	public EventAdapter(Context context,List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		emap = Constant.getEMap();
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
			ViewHolder holder=null;
			// A new row is inflated only when no recycled view is given; otherwise its holder
			// comes back from the tag.
			if (convertView==null) {
				  convertView = LayoutInflater.from(context).inflate(R.layout.tab_line_event_item, null);
				  holder=new ViewHolder();
				  holder.event_color=(TextView) convertView.findViewById(R.id.tab_line_event_color);
				  holder.event_exceptionReason=(TextView) convertView.findViewById(R.id.tab_line_event_exceptionReason);
				  holder.event_blockSections=(TextView) convertView.findViewById(R.id.tab_line_event_blockSections);
				  holder.event_time=(TextView) convertView.findViewById(R.id.tab_line_event_time);
				  convertView.setTag(holder);
			}else{
				  holder=(ViewHolder) convertView.getTag();
			}
			if(getCount()>0){
				Map<String,Object> map=data.get(position);
				// Falls back to "e_1_1" unless the reason, a nonzero level and a code for that
				// reason are all present, e.g. level 2 with code "3" gives "e_2_3".
				String color="e_1_1",blockSections=(String) map.get("sections"),exceptionReason=(String) map.get("exceptionReason");
				
				// "level" must be an Integer when present, or the cast throws.
				if(map.get("level")!=null)
					level=(Integer) map.get("level");
				else
					level=0;
				
				if(exceptionReason!=null&&level!=0){
					String ecolor=emap.get(exceptionReason);
					if(ecolor!=null)
						color="e_"+level+"_"+ecolor;
				}
				
				holder.event_color.setBackgroundResource(Util.getResId(context,color));
				// Uses the sections text, or exceptionReason when sections is null or empty.
				holder.event_exceptionReason.setText((blockSections==null||"".equals(blockSections))?exceptionReason:blockSections);
				holder.event_blockSections.setText((String) map.get("exceptionReason"));
				// "pubTime" must be present, since toString is called on it directly.
				holder.event_time.setText(Constant.getTipByStr(map.get("pubTime").toString()));
			}
			return convertView;
		}
	static class ViewHolder{
		TextView event_color,event_exceptionReason,event_blockSections,event_time;
	}

}
