// Stand-in for the AMap search SDK's paged POI result. Pages are numbered from 1 to getPageCount().
package com.amap.api.search.poisearch;

import com.amap.api.search.core.AMapException;

import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {
	private final List<PoiItem> items;
	private final int pageSize;

	PoiPagedResult(List<PoiItem> items, int pageSize) {
		this.items = items;
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return (items.size() + pageSize - 1) / pageSize;
	}

	public List<PoiItem> getPage(int pageNumber) throws AMapException {
		if (pageNumber < 1 || pageNumber > getPageCount()) {
			throw new AMapException("无效的页码");
		}
		int from = (pageNumber - 1) * pageSize;
		return new ArrayList<PoiItem>(items.subList(from, Math.min(from + pageSize, items.size())));
	}
}
