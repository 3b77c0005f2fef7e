/*
 * Keeps the signed-in user, login status, third-party binding records, settings flags, city data
 * and the last weather on the device. The user and status are also cached in static fields so
 * repeat reads skip SharedPreferences. getCurrentUser and getCurrentStatus fill those caches
 * lazily, and saveUserToLocal and saveCurrentStatus update both the cache and the store.
 * LoginDialog shows a form whose submit button starts the Login task; LogoutDialog asks for
 * confirmation and then starts the Logout task. Both tasks report a result code and any server
 * message back through a callback the caller supplies.
 */
package com.syrolia.chengchebao.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.UserLogin;
import com.syrolia.chengchebao.model.Sina;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.Tencent;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.model.Weather;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocalPersistenceHelper;
import com.syrolia.ui.helper.SharedPreferencesHelper;
import com.syrolia.ui.util.AutoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
    /**
     * Shared instance returned by getInstance; Login and Logout are inner classes, so they need an
     * enclosing instance like this one.
     */
    public static UserHelper _global_helper = new UserHelper();
    /**
     * A cached user whose id is 0 counts as missing, so getCurrentUser rereads preferences instead
     * of returning it.
     */
    public static User global_user = null;
    public static Status global_status =null;
    /**
     * Holds the most recently inflated login layout, and every submit handler reads its fields
     * through it. If a second dialog is opened, a button on the first dialog reads the newer form.
     */
    public static View view;
    /**
     * Replaced on each LoginDialog call; the submit handler dismisses whatever dialog this field
     * holds when it is clicked.
     */
    AlertDialog dialog;

    public static UserHelper getInstance() {
        return _global_helper;
    }

    public static User getCurrentUser() {
        User user = null;
        // Returns the cache only when it is non-null with a nonzero id. Otherwise the stored user
        // replaces the cache even when it is null or has id 0, so callers can receive null.
        if (global_user != null && global_user.getUser_id() != 0) {
            user = global_user;
        } else {
            user = SharedPreferencesHelper.getInstance().getObjectValue(User.class);
            global_user = user;
        }
        return user;
    }

    public static void saveUserToLocal(User user) {
        SharedPreferencesHelper.getInstance().putObjectValue(user);
        global_user = user;
    }

    public static void bindSina(Sina sina){
    	SharedPreferencesHelper.getInstance().putObjectValue(sina);
    }
    
    public static Sina getSinaInfo(){
    	return SharedPreferencesHelper.getInstance().getObjectValue(Sina.class);
    }
    
    public static void unBindSina(){
    	// Unbinding does not delete the stored record; it overwrites it with an empty Sina whose
    	// id is -1, so getSinaInfo returns that object rather than null.
    	Sina s =new Sina();
    	s.setSina_userid(-1);
    	SharedPreferencesHelper.getInstance().putObjectValue(s);
    }
    
    public static void bindTencent(Tencent ten){
    	SharedPreferencesHelper.getInstance().putObjectValue(ten);
    }
    
    public static Tencent getTencentInfo(){
    	return SharedPreferencesHelper.getInstance().getObjectValue(Tencent.class);
    }
    
    public static void unBindTencent(){
    	Tencent s =new Tencent();
    	s.setTencent_userid(-1);
    	SharedPreferencesHelper.getInstance().putObjectValue(s);
    }
    /**
     * 引导页点了【不在出现引导信息】时要记录这个信息，下次就不会再出现
     */
    public static void setAgreeGuidePolicy(boolean isAgreeGuide){
    	// The setter and the getter share this key; the default of false keeps the guide showing
    	// until the user opts out.
    	SharedPreferencesHelper.getInstance().putValue("is_agree_guide_policy", isAgreeGuide);
    }
    
    /**
     * 是否跳过引导页
     */
    public static boolean isAgreeGuidePolicy(){
    	return SharedPreferencesHelper.getInstance().getBooleanValue("is_agree_guide_policy", false);
    }
    
    /**
     * 设置是否自动记账
     */
    public static void setAutoRecord(boolean isAutoRecord){
    	SharedPreferencesHelper.getInstance().putValue("auto_record", isAutoRecord);
    }
    
    public static boolean isAutoRecord(){
    	return SharedPreferencesHelper.getInstance().getBooleanValue("auto_record", false);
    }
    
    /**
     * 设置是否违章自动提醒
     */
    public static void setAutoAlert(boolean isAutoAlert){
    	SharedPreferencesHelper.getInstance().putValue("auto_alert", isAutoAlert);
    }
    
    public static boolean isAutoAlert(){
    	return SharedPreferencesHelper.getInstance().getBooleanValue("auto_alert", false);
    }
    
    /**
     * 消息提示声音
     */
    public static void setMsgSound(boolean isSound){
    	SharedPreferencesHelper.getInstance().putValue("msg_sound", isSound);
    }
    
    public static boolean isMsgSound(){
    	// Sound and vibrate default to true when never set, while guide, auto record and auto
    	// alert default to false.
    	return SharedPreferencesHelper.getInstance().getBooleanValue("msg_sound", true);
    }
    
    /**
     * 消息震动
     */
    public static void setMsgVibrate(boolean isVibrate){
    	SharedPreferencesHelper.getInstance().putValue("msg_vibrate", isVibrate);
    }
    
    public static boolean isMsgVibrate(){
    	return SharedPreferencesHelper.getInstance().getBooleanValue("msg_vibrate", true);
    }
    
    public static Status getCurrentStatus(){
    	Status status = global_status;
    	// Falls back from the cache to preferences and then to a new Status, so this never returns
    	// null. A freshly created Status is cached but only written to preferences by
    	// saveCurrentStatus.
    	if(status ==null){
    		status = SharedPreferencesHelper.getInstance().getObjectValue(Status.class);
    		global_status = status;
    	}
    	if(status == null){
    		status = new Status();
    		global_status = status;
    	}
    	return status;
    }
    
    public static void saveCurrentStatus(Status status){
    	global_status = status;
    	// The cache is updated before the write, so later reads in this process see the new
    	// status.
    	SharedPreferencesHelper.getInstance().putObjectValue(status,true);
    }
    
    public static void clearCurrentStatus(){
    	// The cache is emptied while an empty Status is stored, so the next getCurrentStatus
    	// reloads that empty status from preferences.
    	global_status = null;
    	SharedPreferencesHelper.getInstance().putObjectValue(new Status(),true);
    }
    
    public static void saveWeather(Weather w){
		LocalPersistenceHelper.writeObjectToFile(w, "weather");
	}
    
    public static Weather getLastWeather(){
    	Weather w;
    	// Reads the object that saveWeather wrote under the name "weather"; when nothing is read,
    	// the method returns null.
    	Object obj_weather = LocalPersistenceHelper.readObjectFromFile("weather");
		if (obj_weather == null) {
			w = null;
		} else {
			w = (Weather) obj_weather;
		}
    	return w;
    }
    
    public static Boolean isLogin() {
    	// Depends on getCurrentStatus, which may build a new empty Status when nothing is cached
    	// or stored.
    	return getCurrentStatus().isLogin();
    }
    
    public static void setLogin() {
    	Status s = getCurrentStatus();
    	s.setIsLogin(true);
    	saveCurrentStatus(s);
    }
    
    public static void logout() {
    	// Clears the flag on the cached status object and stores false under the separate key
    	// isLogin; saveCurrentStatus is not called here.
    	getCurrentStatus().setIsLogin(false);
    	SharedPreferencesHelper.getInstance().putValue("isLogin", false);
    }
    
    public static void putCurrentCityId(long cityid) {
    	SharedPreferencesHelper.getInstance().putValue("curr_city_id", cityid);
    }
    
    public static void putCurrentCityName(String cityname) {
    	SharedPreferencesHelper.getInstance().putValue("curr_city_name", cityname);
    }
    
    public static void putTelCode(String telcode) {
    	SharedPreferencesHelper.getInstance().putValue("tel_code", telcode);
    }
    
    public static String getTelCode() {
    	// When no code is stored, a user-facing message is returned in place of a code.
    	return SharedPreferencesHelper.getInstance().getValue("tel_code","无法定位您所在的城市");
    }
    
    public static long getCityId() {
    	// The LocalMemory city id is only logged here. The returned id always comes from
    	// preferences, and it is -1 when none is stored.
    	if (LocalMemory.getInstance().getCityId() !=-1) {
			AutoLog.d("#################" +LocalMemory.getInstance().getCityId());
			
		}
    	return SharedPreferencesHelper.getInstance().getLongValue("curr_city_id",-1);
    }
    
    public static String getCurrentCityName() {
    	return SharedPreferencesHelper.getInstance().getValue("curr_city_name","");
    }
    
    public static String addScore(JSONObject json) {
    
    	int  score = 0;
    	int ex_score =0;
		try {
			// Each part is read separately: a missing score leaves 0 and prints a trace, and a
			// missing ext_score leaves its part at 0. If ext_score has a score but no reason,
			// ex_score is already set and is kept.
			score = json.getInt("score");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject ex = json.getJSONObject("ext_score");
			ex_score = ex.getInt("score");
			ex.getString("reason");
		} catch (Exception e) {
		}
		
		// Example: score 5 and ext_score.score 3 give 8, so the user's score rises by 8, the user
		// is saved and the text carries 8. A total of 0 or less leaves the user untouched, but the
		// text is still returned.
		int total_score = score + ex_score;
		if(total_score>0){
		
		// A user must already be stored at this point.
		User u = getCurrentUser();
		u.setScore(u.getScore() + total_score);
		saveUserToLocal(u);
		}
		return "获得"+total_score+"积分";
    }
    
    
    /**
     * 登录.
     */
    public void LoginDialog(Context context,LoginTaskCallback loginCallback) {
    	view= LayoutInflater.from(context).inflate(R.layout.login, null);
    	dialog = DialogHelper.getAlertDialog(context, true);
    	dialog.setTitle(R.string.login_dlg_title);
    	dialog.setView(view, 0, 0, 0, 0);
    	
    	// 上次登陆用户名自动填充
    	User localUser = getCurrentUser();
    	// Prefilling happens only when the stored user has a non-empty email.
    	if (localUser != null && localUser.getEmail() != null && !localUser.getEmail().equals("")) {
			((EditText)view.findViewById(R.id.login_edt_email)).setText(localUser.getUsername());
		}
    	
    	// 无账户，请点击此处注册
    	((TextView)view.findViewById(R.id.reg_link)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog before handing control to the caller's registration flow.
				DialogHelper.dismissTopAlertDialog();
				loginCallback.onClickRegist();
			}
		});
    	
    	// 登录
    	Button submit = (Button) view.findViewById(R.id.submit);
    	submit.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// UI 验证
    			String email = ((EditText)UserHelper.view.findViewById(R.id.login_edt_email)).getText().toString();
    			String password = ((EditText)UserHelper.view.findViewById(R.id.login_edt_password)).getText().toString();
    			// An empty field shows a toast and returns early, leaving the dialog open for
    			// correction.
    			if (email == null || email.equals("")) {
					ToastHelper.showError(context.getString(R.string.login_error_username_empty));
					return;
				}
    			if (password == null || password.equals("")) {
    				ToastHelper.showError(context.getString(R.string.login_error_password_empty));
    				return;
    			}
    			
    			// 网络交互
    			UserLogin cond = new UserLogin();
    			cond.setEmail(email);
    			cond.setPwd(password);
    			Login dologin = new Login(cond,loginCallback);
    			// beforeTaskExecute runs before the task starts so the caller can prepare, for
    			// example by showing progress; the form closes right after the task starts,
    			// whatever the result.
    			loginCallback.beforeTaskExecute();
    			dologin.execute();
    			dialog.dismiss();
    		}
    	});
    	dialog.show();
    }
    
    
    /**
     * The result code is 0 on success, 1 when the server refuses (with its error_message), and 2
     * when any exception occurs.
     */
    public interface LoginTaskCallback{
    	void inPostExecuteCore(Integer result, String messageFromServer);
    	void onClickRegist();
    	void beforeTaskExecute();
    }
    
    /**
     * Runs the login request off the UI thread, then updates the stored status, messages and user
     * on success.
     */
    public class Login extends BaseAsyncTask<Void, Void, Integer> {
		
    	private UserLogin cond;
    	private LoginTaskCallback loginCallback;
		
    	public Login(UserLogin cond,LoginTaskCallback loginCallback) {
			super();
			this.cond = cond;
			this.loginCallback = loginCallback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			DataService ds = new DataService();
			User user = new User();
			try {
				JSONObject json = ds.login(cond);
				// 登陆失败
				if (!json.getBoolean("success")) {
					// The server's message is kept for the callback; it is set only on this path.
					messageFromServer = json.getString("error_message");
					return 1;
				}
				// 登陆成功
				DialogHelper.dismissTopAlertDialog();
				user = JsonHelper.jsonToObject(json, User.class);
				// 标示登陆状态
				UserHelper.setLogin();
				// 用户更换  清理本地数据
				User oUser = UserHelper.getCurrentUser();
				// The previous user is read before saveUserToLocal overwrites it. Messages are
				// cleared only when a stored user with a nonzero id exists and its username
				// differs from the one just logged in.
				if (oUser != null && oUser.getUser_id() !=0 && !user.getUsername().equals(oUser.getUsername())) {
					MessageHelper.getInstance().removeAllMessage();
				}
				// 存储用户信息
				UserHelper.saveUserToLocal(user);
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}
		
		@Override
		protected void onPostExecuteCore(Integer result) {
			super.onPostExecuteCore(result);
			// Passes the code and the server message through to the caller; the message holds a
			// value only for code 1.
			loginCallback.inPostExecuteCore(result, messageFromServer);
			
		}
		
	};
	
	
	/**
	 * 注销
	 */
	public void LogoutDialog(Context context ,LogoutTaskCallback logoutCallback) {
		// Asks for confirmation first; Cancel does nothing beyond closing the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setTitle("注销")    
		.setMessage("您确认注销吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {  //确定按钮
	        public void onClick(DialogInterface dialog, int which) {
	        	// A new task is built on each confirmation.
	        	Logout doLogout = new Logout(logoutCallback);
	        	doLogout.execute();
	        }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {   //取消按钮
               public void onClick(DialogInterface dialog, int which) {
               }
           })
           .create();
        alertDialog.show();  
	}
	
	public interface LogoutTaskCallback{
		void inPostExecuteCore(Integer result, String messageFromServer);
	}
	
	public class Logout extends BaseAsyncTask<Void, Void, Integer> {
    	private LogoutTaskCallback logoutCallback;
		
    	public Logout(LogoutTaskCallback logoutCallback) {
			super();
			this.logoutCallback = logoutCallback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			DataService ds = new DataService();
			try {
				// On success only the login flag is cleared through UserHelper.logout; the stored
				// user record stays in place.
				JSONObject json = ds.logout();
				if (!json.getBoolean("success")) {
					messageFromServer = json.getString("error_message");
					return 1;
				} else {
					DialogHelper.dismissTopAlertDialog();
					UserHelper.logout();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return 2;
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
			return 0;
		}
		
		@Override
		protected void onPostExecuteCore(Integer result) {
			super.onPostExecuteCore(result);
			// Uses the same codes as Login: 0 for success, 1 when the server refuses and 2 on an
			// exception.
			logoutCallback.inPostExecuteCore(result, messageFromServer);
			
		}
		
	};
}
