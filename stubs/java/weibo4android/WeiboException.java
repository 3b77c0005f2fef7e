// Stand-in for the Sina Weibo SDK (weibo4android): the error its calls may throw.
package weibo4android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
