// Stand-in for the Sina Weibo SDK (weibo4android): an OAuth request token (sign-in is not rebuilt).
package weibo4android.http;

import weibo4android.WeiboException;

public class RequestToken {

	private final String token;
	private final String tokenSecret;

	public RequestToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/** The page that asks the user to sign in; it hands the verifier to the callback given with the request. */
	public String getAuthenticationURL() {
		return "http://api.t.sina.com.cn/oauth/authenticate?oauth_token=" + token;
	}

	/** Trades the verifier for an access token; without a verifier the sign-in failed. */
	public AccessToken getAccessToken(String verifier) throws WeiboException {
		if (verifier == null || verifier.length() == 0) {
			throw new WeiboException("oauth_verifier missing");
		}
		return new AccessToken(Math.abs((long) (token + verifier).hashCode()), token + verifier, tokenSecret);
	}
}
