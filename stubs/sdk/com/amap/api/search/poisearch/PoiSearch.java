// Stand-in for the AMap search SDK's POI search: searches the local list in HighwayPois for titles that hold
// the query's keyword and category, within the bound's radius of its centre, nearest first.
package com.amap.api.search.poisearch;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	private final Query query;
	private SearchBound bound;
	private int pageSize = 10;

	/**
	 * The context is ignored in this stub, while the SDK's PoiSearch needs it to reach its online
	 * search.
	 */
	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = Math.max(1, pageSize);
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public PoiPagedResult searchPOI() throws AMapException {
		if (query == null || query.query == null) {
			throw new AMapException("无效的参数");
		}
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem poi : HighwayPois.ALL) {
			if (poi.getTitle().contains(query.query) && (query.category == null || poi.getTitle().contains(query.category))
					&& (bound == null || meters(bound.center, poi.point) <= bound.radius)) {
				found.add(poi);
			}
		}
		if (bound != null) {
			Collections.sort(found, new Comparator<PoiItem>() {
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(meters(bound.center, a.point), meters(bound.center, b.point));
				}
			});
		}
		return new PoiPagedResult(found, pageSize);
	}

	static double meters(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude()), dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	public static class Query {
		final String query, category;

		public Query(String query, String category) {
			this.query = query;
			this.category = category;
		}
	}

	public static class SearchBound {
		final LatLonPoint center;
		final int radius;

		public SearchBound(LatLonPoint center, int radiusMeters) {
			this.center = center;
			this.radius = radiusMeters;
		}
	}
}
