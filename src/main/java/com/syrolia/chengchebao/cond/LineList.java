/*
 * Plain holder pairing a city id with a line string, read and written through getters and setters
 * that do no checks.
 */
package com.syrolia.chengchebao.cond;

public class LineList
{
private long city_id;
public long getCity_id()
{
	return city_id;
}
public String getLine()
{
	return line;
}
public void setCity_id(long city_id)
{
	this.city_id = city_id;
}
public void setLine(String line)
{
	this.line = line;
}
private String line;
}
