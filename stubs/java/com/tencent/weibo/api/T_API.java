// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): posting is not rebuilt; nothing leaves this machine.
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class T_API {

	/** Posts a status with a picture. */
	public void add_pic(OAuth oauth, String format, String content, String clientip, String picpath) throws Exception {
	}
}
