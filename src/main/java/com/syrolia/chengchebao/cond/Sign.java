/*
 * Mutable bean for one sign: city id, location type, category, status, permission, two coordinate
 * values, line, destination and current station, destination intro, purpose and a sign id. Each
 * private field has one getter and one setter that store and return the value unchanged, with no
 * validation, conversion or derived state. Until a setter runs, numeric fields read as zero and
 * string fields as null.
 */
package com.syrolia.chengchebao.cond;

public class Sign
{
    private    long    city_id;
    private    int    loc_type;
    private    int    category;
    private    int    sign_status;    
    /**
     * Coordinates are kept as long integers exactly as given; no scaling or range check happens
     * here.
     */
    private    long    lat_e6;
    private    long    lon_e6;
    private    String    line;
    private    String    dst_station;
    private    String    cur_station;
    private    String    dst_intro;
    private String purpose;
	/**
	 * Stays 0 on a new instance until setSign_id is called.
	 */
	private long sign_id;
    public long getCity_id()
    {
        return city_id;
    }
    public void setCity_id(long city_id)
    {
        this.city_id = city_id;
    }
    public int getLoc_type()
    {
        return loc_type;
    }
    public void setLoc_type(int loc_type)
    {
        this.loc_type = loc_type;
    }
    public int getCategory()
    {
        return category;
    }
    public void setCategory(int category)
    {
        this.category = category;
    }
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	/**
	 * Declared among the accessors instead of with the other fields; it still starts at 0 like the
	 * rest.
	 */
	private    int    permission;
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
    public String getDst_station()
    {
        return dst_station;
    }
    public void setDst_station(String dst_station)
    {
        this.dst_station = dst_station;
    }
    public String getCur_station()
    {
        return cur_station;
    }
    public void setCur_station(String cur_station)
    {
        this.cur_station = cur_station;
    }
    public String getDst_intro()
    {
        return dst_intro;
    }
    public void setDst_intro(String dst_intro)
    {
        this.dst_intro = dst_intro;
    }
    public String getPurpose()
    {
        return purpose;
    }
    public void setPurpose(String purpose)
    {
        this.purpose = purpose;
    }
	public long getSign_id() {
		return sign_id;
	}
	public void setSign_id(long sign_id) {
		this.sign_id = sign_id;
	}

}
