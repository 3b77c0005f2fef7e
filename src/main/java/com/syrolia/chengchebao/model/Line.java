/*
 * Carries a bus line's full name, short name and direction, deriving the last two from the full
 * name when built with it.
 */
package com.syrolia.chengchebao.model;

import com.syrolia.ui.util.Utils;

public class Line{
	private String simplename;
	private String fullname;
	// 下行 或 上行
	private String direction;
	

	public Line(){
		
	}
	public Line(String fullname){
		this.fullname = fullname;
		simplename = Utils.toSimpleLineName(fullname);
		direction = Utils.getDirectionFromFullLineName(fullname);
	}
	
	public String getSimplename() {
		return simplename;
	}
	public String getFullname() {
		return fullname;
	}
	public String getDirection() {
		return direction;
	}
	public void setSimplename(String simplename) {
		this.simplename = simplename;
	}
	/**
	 * Changes only the full name; simplename and direction keep their old values unless they are
	 * set separately.
	 */
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String toString(){
		return Utils.formatSimpleName(simplename) ;
	}
}
