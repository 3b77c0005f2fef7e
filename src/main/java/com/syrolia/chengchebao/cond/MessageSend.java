/*
 * Plain holder for the fields of an outgoing message.
 */
package com.syrolia.chengchebao.cond;

/**
 * A message to send. idx (its position in the screen's list) and id (its local row) are kept here
 * for the screen; the server ignores them.
 */
public class MessageSend {
	private long receiver_id;
	private String content;
	/**
	 * Through HttpHelper.toParam, resend is sent even when false because booleans are never
	 * dropped, while an idx or id of 0 is left out unless putZero is true.
	 */
	private boolean resend;
	private int idx;
	private long id;

	public long getReceiver_id() {
		return receiver_id;
	}

	public void setReceiver_id(long receiver_id) {
		this.receiver_id = receiver_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getResend() {
		return resend;
	}

	public void setResend(boolean resend) {
		this.resend = resend;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
