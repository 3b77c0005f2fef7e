/*
 * A plain Serializable bean for one chat message; all of its state is in these fields.
 */
package com.syrolia.chengchebao.model;

import java.io.Serializable;

/**
 * One chat message. id is the local row _id; msg_id is the server's id (-1 while sending, -2 when
 * sending failed). user_id is the other party (-999 for system messages). flag 0 = sent by me,
 * 1 = received; isread 0/1.
 */
public class Message implements Serializable {
	/**
	 * No serialVersionUID is declared, so changing the fields changes the one Java computes, and
	 * copies serialised earlier can no longer be read back.
	 */
	private long id;
	/**
	 * The negative values only mark the send state, so code looking for a server id must treat any
	 * negative value as having none.
	 */
	private long msg_id;
	private long user_id;
	private String user_name;
	private String content;
	private String created_time;
	private String photo_url;
	/**
	 * Stored as an int, not a boolean, so it is read and written as 0 or 1.
	 */
	private int isread;
	private int flag;
	private int type;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getMsg_id() {
		return msg_id;
	}
	public void setMsg_id(long msg_id) {
		this.msg_id = msg_id;
	}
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
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
	public int getIsread() {
		return isread;
	}
	public void setIsread(int isread) {
		this.isread = isread;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
