// Stand-in for the Sina Weibo SDK (weibo4android): an OAuth access token (sign-in is not rebuilt).
package weibo4android.http;

public class AccessToken {

	private final long userId;
	private final String token;
	private final String tokenSecret;

	public AccessToken(long userId, String token, String tokenSecret) {
		this.userId = userId;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public long getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
