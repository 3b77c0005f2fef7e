/*
 * Plain holder for a name filter and a page window.
 */
package com.syrolia.chengchebao.cond;

/**
 * Query for other users: key filters by name, cursor is the paging offset, count the page size.
 */
public class Relation {
	private String key;
	/**
	 * Through HttpHelper.toParam, a cursor of 0 (the first page) is left out unless putZero is
	 * true.
	 */
	private int cursor;
	private int count;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
