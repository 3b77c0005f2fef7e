// Stand-in for the Tencent Weibo SDK (com.tencent.weibo): its helpers.
package com.tencent.weibo.utils;

public class Utils {

	/** WifiInfo.getIpAddress() holds the first octet in the lowest byte. */
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
