// Stand-in for the Sina Weibo SDK (weibo4android): sign-in and sharing are not rebuilt; tokens are made here.
package weibo4android;

import java.io.File;
import java.util.UUID;

import weibo4android.http.RequestToken;

public class Weibo {

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		return new RequestToken(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""));
	}

	public void setToken(String token, String tokenSecret) {
	}

	public void endSession() throws WeiboException {
	}

	/** Posts a status with a picture; nothing leaves this machine. */
	public void uploadStatus(String status, File file) throws WeiboException {
	}
}
