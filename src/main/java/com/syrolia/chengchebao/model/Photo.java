/*
 * A single-field bean. If photo_url has no scheme, WebImageViewHelper.setUrlDrawable puts the
 * photo server in front of it.
 */
package com.syrolia.chengchebao.model;

/**
 * The server's answer to a photo upload: where the stored photo is.
 */
public class Photo {
	private String photo_url;

	public String getPhoto_url() {
		return photo_url;
	}
	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}
}
