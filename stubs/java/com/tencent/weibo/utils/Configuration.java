// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): its settings (sign-in and sharing are not rebuilt).
package com.tencent.weibo.utils;

public class Configuration {

	/** The device's address, sent along with each request. */
	public static String wifiIp = "127.0.0.1";
}
