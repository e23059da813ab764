/*
 * Binds line maps to rows showing "lineNo - name", the city, an order icon and a cover image. The
 * image URL is built from the line number, or from the id for type 3, and stored as the
 * ImageView's tag before asking AsyncImageLoader. When the image arrives later, the callback looks
 * the URL up with listView.findViewWithTag, so a recycled row that now shows another line is not
 * overwritten. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.veltadex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;

import java.util.List;
import java.util.Map;

/**
 * 首页线路绑定适配器
 */
public class LineAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> data;
	private Context context;
	
	/**
	 * One loader per adapter, shared by all rows, so its loads and callbacks span the whole list.
	 */
	AsyncImageLoader asyncImageLoader;
    ListView listView;
 
	public LineAdapter(Context context,List<Map<String, Object>> data,ListView listView) {
		this.context = context;
		this.data = data;
		asyncImageLoader=new AsyncImageLoader();
		this.listView=listView;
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
			if (convertView==null) {
				  convertView = LayoutInflater.from(context).inflate(R.layout.tab_line_item, null);
				  holder=new ViewHolder();
				  holder.line_name=(TextView) convertView.findViewById(R.id.tab_line_item_name);
				  holder.line_icon=(ImageView) convertView.findViewById(R.id.tab_line_item_icon);
				  holder.line_city=(TextView) convertView.findViewById(R.id.tab_line_item_city);
				  holder.line_order=(ImageView) convertView.findViewById(R.id.tab_line_item_order);
				  convertView.setTag(holder);
			}else{
				  holder=(ViewHolder) convertView.getTag();
			}
			Map<String,Object> map=data.get(position);
			String no=(String) map.get("lineNo");
			// String.valueOf turns a missing lineNo into the text "null" rather than throwing.
			holder.line_name.setText(new StringBuilder(String.valueOf((String) map.get("lineNo"))).append(" - ").append((String) map.get("name")).toString());
			holder.line_city.setText((String) map.get("city"));
			// "type" must be a non-null Integer; for type 3 the image is named after "id" instead
			// of lineNo.
			if(((Integer)map.get("type"))==3)
				no=String.valueOf((Integer) map.get("id"));
			
			// Without "order" the icon is hidden.
			if(map.get("order")!=null)
			holder.line_order.setVisibility((Boolean)map.get("order")?View.VISIBLE:View.GONE);
			else
			holder.line_order.setVisibility(View.GONE);
			
			String imgUrl="http://static.roadinfo.example/cover/line/"+no+"@2x.png";
		    // Tagging must happen before loadDrawable so the callback can find this view by URL.
		    holder.line_icon.setTag(imgUrl);
		    Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                    // A null lookup means the row has since been recycled for another URL or
                    // scrolled away, so the drawable is dropped.
                    ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
                    if (imageViewByTag != null) imageViewByTag.setImageDrawable(imageDrawable);
                }
            });
		    // Whatever loadDrawable returns right away is shown now; the callback may replace it
		    // later.
		    holder.line_icon.setImageDrawable(cachedImage);
		    
		    
			return convertView;
		}
	static class ViewHolder{
		TextView line_name,line_city;
		ImageView line_icon,line_order;
	}

}
