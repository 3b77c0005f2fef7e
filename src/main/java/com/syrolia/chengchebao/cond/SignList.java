/*
 * Mutable holder of parameters: city, category, status, coordinates, line, special, tags, flag,
 * cursor, count, user id, and a min and a max id. Each field is reached only through a plain
 * getter and setter with no validation. count is the only field with a start value other than the
 * language default.
 */
package com.syrolia.chengchebao.cond;

public class SignList
{
	private long city_id;
	/**
	 * Starts at 20, so a caller that never calls setCount reads 20; every other numeric field
	 * starts at 0.
	 */
	private int count=20;
	/**
	 * min_id and max_id are stored independently; nothing here checks that min_id is not greater
	 * than max_id.
	 */
	private long min_id;
	public long getMin_id()
	{
		return min_id;
	}

	public long getMax_id()
	{
		return max_id;
	}

	public void setMin_id(long min_id)
	{
		this.min_id = min_id;
	}

	public void setMax_id(long max_id)
	{
		this.max_id = max_id;
	}

	private long max_id;
	public long getCity_id()
	{
		return city_id;
	}

	public void setCity_id(long city_id)
	{
		this.city_id = city_id;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public int getSign_status()
	{
		return sign_status;
	}

	public void setSign_status(int sign_status)
	{
		this.sign_status = sign_status;
	}

	public long getLat_e6()
	{
		return lat_e6;
	}

	public void setLat_e6(long lat_e6)
	{
		this.lat_e6 = lat_e6;
	}

	public long getLon_e6()
	{
		return lon_e6;
	}

	public void setLon_e6(long lon_e6)
	{
		this.lon_e6 = lon_e6;
	}

	public String getLine()
	{
		return line;
	}

	public void setLine(String line)
	{
		this.line = line;
	}

	public int getSpecial()
	{
		return special;
	}

	public void setSpecial(int special)
	{
		this.special = special;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public int getFlag()
	{
		return flag;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}

	public int getCursor()
	{
		return cursor;
	}

	public void setCursor(int cursor)
	{
		this.cursor = cursor;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	private int category;
	private int sign_status;
	private long lat_e6;
	private long lon_e6;
	private String line;
	private int special;
	private String tags;
	private int flag;
	/**
	 * cursor is an int while min_id and max_id are longs; any value set is returned unchanged.
	 */
	private int cursor;
	private long user_id;
	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
}
