// Stand-in for the map SDK (com.sydedex.mapapi): the places a PoiSearch found, in pages.
package com.sydedex.mapapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {

	static final int PAGE_SIZE = 10;

	private final List<PoiItem> items;

	PoiPagedResult(List<PoiItem> items) {
		this.items = items;
	}

	public int getPageCount() {
		return (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	/** Page pageNo, counted from 1; empty past the last page. */
	public List<PoiItem> getPage(int pageNo) throws IOException {
		int from = Math.max(0, (pageNo - 1) * PAGE_SIZE);
		return new ArrayList<PoiItem>(items.subList(Math.min(from, items.size()), Math.min(from + PAGE_SIZE, items.size())));
	}
}
