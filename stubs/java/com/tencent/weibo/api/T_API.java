// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): posting is not rebuilt; nothing leaves this machine.
package com.tencent.weibo.api;

import java.io.File;

import com.tencent.weibo.beans.OAuth;

public class T_API {

	/** Posts a status with a picture; fails without a token or picture. */
	public void add_pic(OAuth oauth, String format, String content, String clientip, String picpath) throws Exception {
		if (oauth.getOauth_token() == null || oauth.getOauth_token().length() == 0) {
			throw new Exception("not authorized");
		}
		if (content == null || !new File(picpath).isFile()) {
			throw new Exception("nothing to upload");
		}
	}
}
