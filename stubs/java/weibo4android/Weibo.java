// Stand-in for the Sina Weibo SDK (weibo4android): sign-in and sharing are not rebuilt; tokens are made here.
package weibo4android;

import java.io.File;
import java.util.UUID;

import weibo4android.http.RequestToken;

public class Weibo {

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	private String token;
	private String tokenSecret;

	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		return new RequestToken(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""));
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void endSession() throws WeiboException {
		checkToken();
		token = null;
		tokenSecret = null;
	}

	/** Posts a status with a picture; nothing leaves this machine. */
	public void uploadStatus(String status, File file) throws WeiboException {
		checkToken();
		if (status == null || !file.isFile()) {
			throw new WeiboException("nothing to upload");
		}
	}

	private void checkToken() throws WeiboException {
		if (token == null || token.length() == 0 || tokenSecret == null) {
			throw new WeiboException("not authorized");
		}
	}
}
