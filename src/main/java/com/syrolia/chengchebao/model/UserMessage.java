/*
 * A plain bean summarising one conversation for a list row.
 */
package com.syrolia.chengchebao.model;

/**
 * One conversation in the message list: the other user, how many messages there are and the
 * latest one's content, read state and time.
 */
public class UserMessage {
	private long user_id;
	private String user_name;
	/**
	 * Counts the whole conversation, while the fields after it describe only its latest message.
	 */
	private int count;
	private String content;
	/**
	 * 0 or 1, stored as an int like Message.isread.
	 */
	private int isread;
	private String created_time;
	private String photo_url;

	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getIsread() {
		return isread;
	}
	public void setIsread(int isread) {
		this.isread = isread;
	}
	public String getCreated_time() {
		return created_time;
	}
	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}
	public String getPhoto_url() {
		return photo_url;
	}
	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}
}
