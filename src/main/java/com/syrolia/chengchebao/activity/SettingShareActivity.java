/*
 * Links and unlinks the user's Sina and Tencent microblog accounts through a browser-based OAuth
 * flow. An unbound button fetches a request token, keeps it in the OAuthConstant singleton,
 * records which provider was chosen in click_type, and opens the provider's authorize page. The
 * provider redirects to the app's callback URI, which arrives in onNewIntent; there the stored
 * token and the verifier are exchanged for an access token, saved through UserHelper, and the tick
 * icon is shown. A ticked button instead asks for confirmation and removes the binding.
 */
package com.syrolia.chengchebao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Sina;
import com.syrolia.chengchebao.model.Tencent;
import com.syrolia.chengchebao.util.OAuthConstant;
import com.syrolia.ui.util.AutoLog;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.Configuration;
import com.tencent.weibo.utils.OAuthClient;
import com.tencent.weibo.utils.Utils;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class SettingShareActivity extends Activity {

	private Button bindSina, bindTencent;
	
	private Sina sina;
	private Tencent tencent;
	
	public final static int SINA = 1;
	public final static int TENCENT = 2;
	/**
	 * Set just before leaving for the browser so onNewIntent can tell which provider's callback
	 * arrived, since both use the same callback URI; while it is still 0 a callback is ignored.
	 */
	private int click_type = 0; //1 sina; 2 tencent
	
	/**
	 * The tick images double as the bound-state flags that ClickEvent reads to choose between
	 * binding and unbinding.
	 */
	private ImageView sinaTick;
	private ImageView tencentTick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_share);
		
		bindSina = (Button) findViewById(R.id.bind_sina);
		bindTencent = (Button) findViewById(R.id.bind_tencent);
		
		bindSina.setOnClickListener(new ClickEvent());
		bindTencent.setOnClickListener(new ClickEvent());
		
		sinaTick = (ImageView) findViewById(R.id.sina_tick);
		tencentTick = (ImageView) findViewById(R.id.tencent_tick);
		sina = UserHelper.getSinaInfo();
		if (sina != null && !"".equals(sina.getSina_access_token())) {
			sinaTick.setVisibility(View.VISIBLE);
		}
		
		tencent = UserHelper.getTencentInfo();
		// Unlike the Sina check above, this also guards against a null token before comparing with
		// the empty string.
		if (tencent != null && tencent.getTencent_access_token() != null && !"".equals(tencent.getTencent_access_token())) {
			tencentTick.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A callback without a data URI does nothing.
		Uri uri = intent.getData();
		if (uri != null) {
			if (click_type == SINA) {
				try {
					// Reuses the request token saved by the click handler; the verifier from the
					// callback query completes the exchange, and the access token is kept in the
					// singleton as well as in UserHelper.
					RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
					AccessToken accessToken = requestToken.getAccessToken(uri.getQueryParameter("oauth_verifier"));
					OAuthConstant.getInstance().setAccessToken(accessToken);
					AutoLog.e(String.valueOf(accessToken.getUserId()));
					
					sina = new Sina();
					sina.setSina_userid(accessToken.getUserId());
					sina.setSina_access_token(accessToken.getToken());
					sina.setSina_access_secret(accessToken.getTokenSecret());
					UserHelper.bindSina(sina);
					
					sinaTick.setVisibility(View.VISIBLE);
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			} else if (click_type == TENCENT) {
				// The same OAuth object that carried the request is filled with the token and
				// verifier returned in the callback.
				OAuth oauth = OAuthConstant.getInstance().getOAuth();
				oauth.setOauth_token(uri.getQueryParameter("oauth_token"));
				oauth.setOauth_verifier(uri.getQueryParameter("oauth_verifier"));
				try {
					oauth = new OAuthClient().accessToken(oauth);
					// Any status other than 2 binds the account; a status of 2 leaves it unbound
					// without a message.
					if (oauth.getStatus() != 2) {
						tencent = new Tencent();
						tencent.setTencent_access_secret(oauth.getOauth_token_secret());
						tencent.setTencent_access_token(oauth.getOauth_token());
						UserHelper.bindTencent(tencent);
						tencentTick.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shared by both buttons; it dispatches on the clicked view's id.
	 */
	class ClickEvent implements View.OnClickListener {

		public void onClick(View v) {
			if (v.getId() == R.id.bind_sina) {
				if (sinaTick.getVisibility() == View.VISIBLE) {
					AlertDialog unbindDialog = new AlertDialog.Builder(SettingShareActivity.this)
					 .setTitle("取消绑定")
					 .setMessage("您确认取消新浪微博的绑定吗？")
					 .setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int which) {
							 unbindSina();
						 }
					 })
					 .setNegativeButton("取消", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int which) {
						 }
					 }).create();
					unbindDialog.show();
				} else {
					try {
						AutoLog.d("#####"+Weibo.CONSUMER_KEY);
						// The consumer key and secret go into system properties before the Weibo
						// instance is created so they are in place for it.
						System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
						System.setProperty("weibo4j.oauth.consumerSecret",Weibo.CONSUMER_SECRET);
						Weibo weibo = new Weibo();
						// Recorded before the network request, so the value is already set when
						// the callback arrives.
						click_type = SINA;
						RequestToken requestToken = weibo.getOAuthRequestToken("chengchebao://SettingShareActivity");
						OAuthConstant.getInstance().setRequestToken(requestToken);
						// Appends a display parameter to the authentication URL's existing query
						// string.
						Uri uri = Uri.parse(requestToken.getAuthenticationURL() + "&display=mobile");
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
					} catch (WeiboException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (v.getId() == R.id.bind_tencent) {
				// Stores the device's Wi-Fi address, converted from its int form to text, in the
				// Tencent library's configuration before any Tencent call on this click.
				Configuration.wifiIp = Utils.intToIp((((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress()));
				
				if (tencentTick.getVisibility() == View.VISIBLE) {
					AlertDialog unbindDialog = new AlertDialog.Builder(SettingShareActivity.this)
					 .setTitle("取消绑定")
					 .setMessage("您确认取消腾讯微博的绑定吗？")
					 .setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int which) {
							 unbindTencent();
						 }
					 })
					 .setNegativeButton("取消", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog,int which) {
						 }
					 }).create();
					unbindDialog.show();
				} else {
					try {
						click_type = TENCENT;
						OAuth oauth = OAuthConstant.getInstance().getOAuth();
						oauth.setOauth_callback("chengchebao://SettingShareActivity");
						oauth = new OAuthClient().requestToken(oauth);
						// Status 1 stops the flow with only a console message, so no browser is
						// opened.
						if (oauth.getStatus() == 1) {
							System.out.println("Get Request Token failed!");
						} else {
							String token = oauth.getOauth_token();
							// The request token is URL-encoded because it is placed in a query
							// parameter.
							Uri uri = Uri.parse("https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + Uri.encode(token));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Ends the remote session with the stored token first; if that throws, the local binding and
	 * the tick are left as they were.
	 */
	private void unbindSina() {
		Weibo weibo = new Weibo();
		weibo.setToken(sina.getSina_access_token(), sina.getSina_access_secret());
		try {
			weibo.endSession();
			UserHelper.unBindSina();
			sinaTick.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the stored Tencent binding and hides the tick; a failure is only printed.
	 */
	private void unbindTencent() {
		OAuth oauth = new OAuth();
		oauth.setOauth_token(tencent.getTencent_access_token());
		oauth.setOauth_token_secret(tencent.getTencent_access_secret());
		try {
			UserHelper.unBindTencent();
			tencentTick.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
