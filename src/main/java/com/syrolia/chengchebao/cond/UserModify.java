/*
 * Holds an old and a new password string, a sex string and a city id, set and read through plain
 * accessors that do no checks, so null or identical passwords pass through unchanged.
 */
package com.syrolia.chengchebao.cond;

public class UserModify
{
public String getNew_pwd()
{
	return new_pwd;
}

public String getOld_pwd()
{
	return old_pwd;
}

public String getSex()
{
	return sex;
}

public long getCity_id()
{
	return city_id;
}

public void setNew_pwd(String new_pwd)
{
	this.new_pwd = new_pwd;
}

public void setOld_pwd(String old_pwd)
{
	this.old_pwd = old_pwd;
}

public void setSex(String sex)
{
	this.sex = sex;
}

public void setCity_id(long city_id)
{
	this.city_id = city_id;
}

private String old_pwd;
private String new_pwd;
private String sex;
private long city_id;
}
