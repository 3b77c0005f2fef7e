/*
 * Keeps the rider's current trip state: destination, line names and current stop, a status code
 * with its update time, crowding, permission, category, an arrival-alert flag, the waiting and
 * boarding check-in ids, line details, a guide text and point, and login and auto-guide flags.
 * getCurrent_status treats a status older than two hours as the default code 2 without changing
 * the stored value. The guide point is stored as two long fields, and a latitude of 0 means no
 * point.
 */
package com.syrolia.chengchebao.model;

import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

import java.util.Date;

public class Status {	
	// 目的站
	private String current_dest;
	// 当前乘坐线路 例如 1路,4路上行
	private String current_busline;
	// 当前乘坐线路全名
	private String current_busline_fullname;
	// 当前所在站
	private String current_stop;
	// 状态码
	private int current_status;
	// 便于检查状态是否超过有效期，即状态时间晚于此时间2小时，就认为不再有效
	private String update_status_time;
	// 拥挤度，1 不挤，2很挤，3忒挤
	private int current_crowded = -1;
	// 权限，1，为普通 2，管理员 3，局长，4，司机，5，超级用户
	private int permission;
	// 类别
	private int current_category;
	// 是否已经提醒过快到站
	private boolean hasBeenAlert = false;
	// 开始等车的签到ID
	private long wait_sign_id;
	// 上车的签到ID
	private long geton_sign_id;
	// 当前线路信息，站点列表等
	private LineDetail currentLineDetail;

	
	// 当前的导航信息
	private String guideString;
	// 当前的导航目的地
	private long latE6 = 0;
	private long lonE6 = 0;
	
	private boolean isLogin;
	private boolean isAutoGuide = false;

	public Status() {
		// A new Status starts with code 2, the same value getCurrent_status returns once a status
		// has expired.
		current_status = 2;
		hasBeenAlert = false;
		isAutoGuide = false;
	}
	
	public String getCurrent_dest() {
		return current_dest;
	}

	public String getCurrent_busline() {
		return current_busline;
	}

	public String getCurrent_stop() {
		return current_stop;
	}

	public int getCurrent_status() {
		// A null or empty update time skips the expiry check, so the stored status is returned
		// however old it is.
		if(update_status_time != null && (!"".equals(update_status_time))){
			Date update_time = Utils.stringToDate(update_status_time,"yyyy-MM-dd HH:mm:ss");
			Date curr_time = new Date();
			// Elapsed milliseconds divided by 3,600,000 give hours as a float; example: updated at
			// 10:00:00 and checked at 12:30:00 gives 2.5, which is over 2, so 2 is returned, while
			// exactly 2.0 keeps the stored code.
			if((curr_time.getTime() - update_time.getTime()) / (60f*60f*1000f) > 2){
				return 2;
			}
		}
		return current_status;
	}
	public String getUpdate_status_time() {
		return update_status_time;
	}
	public void setCurrent_dest(String current_dest) {
		this.current_dest = current_dest;
	}
	public void setCurrent_busline(String current_busline) {
		this.current_busline = current_busline;
	}
	public void setCurrent_stop(String current_stop) {
		this.current_stop = current_stop;
	}
	public void setCurrent_status(int current_status) {
		this.current_status = current_status;
	}
	public void setUpdate_status_time(String update_status_time) {
		this.update_status_time = update_status_time;
	}
	public int getCurrent_crowded() {
		return current_crowded;
	}
	public void setCurrent_crowded(int current_crowded) {
		this.current_crowded = current_crowded;
	}
	public int getPermission() {
		return permission;
	}
	public int getCurrent_category() {
		return current_category;
	}
	public void setCurrent_category(int current_category) {
		this.current_category = current_category;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public String getCurrent_busline_fullname() {
		return current_busline_fullname;
	}
	public void setCurrent_busline_fullname(String current_busline_fullname) {
		this.current_busline_fullname = current_busline_fullname;
	}
	public boolean getHasBeenAlert() {
		return hasBeenAlert;
	}
	public void setHasBeenAlert(boolean hasBeenAlert) {
		this.hasBeenAlert = hasBeenAlert;
	}
	public long getWait_sign_id() {
		return wait_sign_id;
	}
	public long getGeton_sign_id() {
		return geton_sign_id;
	}
	public void setWait_sign_id(long wait_sign_id) {
		this.wait_sign_id = wait_sign_id;
	}
	public void setGeton_sign_id(long geton_sign_id) {
		this.geton_sign_id = geton_sign_id;
	}
	public LineDetail getCurrentLineDetail() {
		return currentLineDetail;
	}
	public void setCurrentLineDetail(LineDetail currentLineDetail) {
		this.currentLineDetail = currentLineDetail;
	}
	public String getGuideString() {
		return guideString;
	}
	public GeoPoint getGuidePoint() {
		// Only latitude is tested, so a point with latitude 0 and any longitude reads as no point.
		return latE6 == 0? null : new GeoPoint(latE6, lonE6);
	}
	public void setGuideString(String guideString) {
		this.guideString = guideString;
	}
	/**
	 * Null clears the point by zeroing both coordinates; setLatE6 and setLonE6 write the same
	 * fields directly.
	 */
	public void setGuidePoint(GeoPoint guidePoint) {
		if(guidePoint == null){
			latE6 = 0;
			lonE6 = 0;
		}else{
			latE6 = guidePoint.getlongLatitudeE6();
			lonE6 = guidePoint.getlongLongitudeE6();
		}
	}
	
	public boolean isLogin() {
		return isLogin;
	}
	/**
	 * Returns the same field as isLogin under a second getter name.
	 */
	public boolean getIsLogin() {
		return isLogin;
	}
	public void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	public boolean getIsAutoGuide() {
		return isAutoGuide;
	}
	public void setIsAutoGuide(boolean isAutoGuide) {
		this.isAutoGuide = isAutoGuide;
	}
	public long getLatE6() {
		return latE6;
	}
	public void setLatE6(long latE6) {
		this.latE6 = latE6;
	}
	public long getLonE6() {
		return lonE6;
	}
	public void setLonE6(long lonE6) {
		this.lonE6 = lonE6;
	}	
	
}
