/*
 * Shows the signed-in user's account summary and lets that user edit sex, city and password. A
 * ViewFlipper holds two pages. The summary page is refilled by loadUser on every resume, after
 * login, and after a successful registration or photo crop. The edit button opens the edit page
 * and starts a Province task, which fills the province spinner and selects the user's province.
 * That selection starts a Cities task, which fills the city spinner. Spinner picks and checkForm
 * write into the shared UserModify, which Modify sends before copying accepted values into the
 * locally saved user.
 */
package com.syrolia.chengchebao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.UserModify;
import com.syrolia.chengchebao.helper.DialogHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ScoreHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.Constants;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends BaseActivity {

	private Button loginBtn, editBtn;
	private Button modphoto;

	/**
	 * Collects the pending edits: the sex spinner sets sex, the city spinner sets the city id, and
	 * checkForm sets both passwords. Modify sends the whole object.
	 */
	private UserModify ur;
	private Spinner province, city, sex;
	/**
	 * The province and city listeners index provinces and cities by spinner position, so each list
	 * must be the one backing the adapter currently attached to its spinner.
	 */
	private List<City> provinces;
	private List<City> cities;
	private User user;
	private ArrayAdapter<City> provinceAdpt, cityAdpt;
	private ImageView accountPhoto, modAccountPhoto;
	private ViewFlipper mViewFlipper;
	private RelativeLayout userPath, userComment, userPayment;
	/**
	 * Lets only the first Cities run after opening the editor preselect the user's stored city.
	 * Later province changes leave the city spinner on its default item. A successful Modify sets
	 * it back to true.
	 */
	private boolean isFirstTime=true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user);
		((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.title_user));
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				UserActivity.this.finish();
			}
		});
		// The generic background is applied only when this activity is not hosted as a child of
		// another activity.
		if (this.getParent() == null)
			((LinearLayout) findViewById(R.id.user_root_layout)).setBackgroundDrawable(getResources().getDrawable(R.drawable.background_generic));
		mViewFlipper = (ViewFlipper) findViewById(R.id.mainFlipper);
		// 以下是账户
		modphoto = (Button) findViewById(R.id.mod_account_photo_btn);

		// ClickEvent tells views apart by identity, so a new instance per view behaves the same as
		// a shared one.
		modphoto.setOnClickListener(new ClickEvent());

		// 以下是登录
		loginBtn = (Button) findViewById(R.id.loginButton);
		loginBtn.setOnClickListener(new ClickEvent());
		editBtn = (Button) findViewById(R.id.editButton);
		editBtn.setOnClickListener(new ClickEvent());

		accountPhoto = (ImageView) findViewById(R.id.account_photo);
		modAccountPhoto = (ImageView) findViewById(R.id.mod_account_photo);
		accountPhoto.setOnClickListener(new ClickEvent());
		province = (Spinner) findViewById(R.id.province);
		city = (Spinner) findViewById(R.id.city);
		sex = (Spinner) findViewById(R.id.sex);
		// 上一级地址
		ur = new UserModify();
		// Empty adapters give the spinners something to show until the Province and Cities tasks
		// replace them with filled ones.
		provinceAdpt = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item, new City[] {});
		cityAdpt = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item, new City[] {});
		province.setAdapter(provinceAdpt);
		city.setAdapter(cityAdpt);
		// 上一级结束
		sex.setAdapter(new ArrayAdapter<String>(UserActivity.this, android.R.layout.simple_spinner_item, new String[] { "请选择", "男", "女", "保密" }) {

			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

				View view = getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
				((TextView) view.findViewById(R.id.text1)).setText(this.getItem(position));
				// Row 0 is the prompt entry, so its dropdown row is styled differently, with white
				// text on black.
				if (position == 0) {
					((TextView) view.findViewById(R.id.text1)).setBackgroundColor(getResources().getColor(R.color.black));
					((TextView) view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.white));
				}
				return view;
			}
		});

		sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				switch (position) {
				case 1:
					UserActivity.this.ur.setSex("m");
					break;
				case 2:
					UserActivity.this.ur.setSex("f");
					break;
				case 3:
					UserActivity.this.ur.setSex("n");
					break;
				// Position 0, the prompt, is never kept. Selecting it jumps to position 1, which
				// fires this listener again and sets "m" a second time.
				default:
					UserActivity.this.sex.setSelection(1);
					UserActivity.this.ur.setSex("m");
					break;
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// 下一级地址
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Every province pick reloads the city list for that province's id in the
				// background.
				new Cities().execute(UserActivity.this.provinces.get(position).getCity_id());
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Writes only into the pending edit. The stored user changes only after Modify
				// succeeds.
				UserActivity.this.ur.setCity_id(UserActivity.this.cities.get(position).getCity_id());
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
		findViewById(R.id.save_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// checkForm must run first because it is what copies both passwords into ur.
				if (checkForm()) {
					waitDialog(null, "提交中请稍后");
					new Modify().execute();
				}
			}
		});
		userPath = (RelativeLayout) findViewById(R.id.user_path);
		userComment = (RelativeLayout) findViewById(R.id.user_comment);

		userPath.setOnClickListener(new ClickEvent());
		userComment.setOnClickListener(new ClickEvent());
	}

	@Override
	protected void onResume() {
		// Refreshes the summary before the base class resumes, so a login or edit made elsewhere
		// shows up here.
		loadUser();
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 comes back from RegisterActivity, request code 2 from the crop screen.
		if (requestCode == Constants.REQ_CODE_REGISTER && resultCode == RESULT_OK) {
			// Closes the topmost alert dialog before showing the now-registered user.
			DialogHelper.dismissTopAlertDialog();
			loadUser();
		}
		if (requestCode == Constants.REQ_CODE_CROP_PHOTO && resultCode == RESULT_OK)
			loadUser();
		// Other request codes are camera or gallery results, forwarded to the crop screen.
		if (requestCode != Constants.REQ_CODE_REGISTER && requestCode != Constants.REQ_CODE_CROP_PHOTO)
		PhotoHelper.afterGettingPhotoThenCrop(requestCode, resultCode, data, new PhotoHelper.GetPhotoCallback() {

			@Override
			public void onTakePhotoSuccess(final int requestCode, final Intent data) {
				// The crop screen gets the picked image URI when there is one, plus the original
				// request code. Its result comes back as REQ_CODE_CROP_PHOTO and triggers
				// loadUser.
				Intent cropimage = new Intent(UserActivity.this, CropImageActivity.class);
				if (data != null)
					cropimage.setData(data.getData());
				cropimage.putExtra(Constants.KEY_PHOTO_SOURCE, requestCode);
				UserActivity.this.startActivityForResult(cropimage, Constants.REQ_CODE_CROP_PHOTO);
			}

			@Override
			public void onTakePhotoSuccess(final int resultCode, final Bitmap bm, final String filename) {
			}
		});
	}

	/**
	 * Mileage is divided by 1000 and travel time by 3600 for display. For example, 12500 shows as
	 * 12.5 km and 5400 as 1.5 h. The level from ScoreHelper is shown plus one.
	 */
	private void loadUser() {
		// The user is fetched even when logged out, but only the logged-in branch reads it.
		user = UserHelper.getCurrentUser();
		if (UserHelper.isLogin()) {
			((TextView) findViewById(R.id.reg_email)).setText(user.getEmail());
			((TextView) findViewById(R.id.reg_username)).setText(user.getUsername());
			// A sex value other than m, f or n leaves the spinner on its current position.
			if ("m".equals(user.getSex())) {
				sex.setSelection(1);
			} else if ("f".equals(user.getSex()))
				sex.setSelection(2);
			else if ("n".equals(user.getSex()))
				sex.setSelection(3);
			((TextView) findViewById(R.id.account_name)).setText(user.getUsername());

			((TextView) findViewById(R.id.account_exper)).setText(Utils.formatDecimal(user.getTotal_mileage() / 1000.0F) + getString(R.string.kilometer) + ","
					+ Utils.formatDecimal((float) user.getTotal_travel_time() / 60 / 60) + getString(R.string.hour));
			((RatingBar) findViewById(R.id.account_score)).setRating(ScoreHelper.scoreToRating(user.getScore()));
			((TextView) findViewById(R.id.account_lvdtl)).setText(user.getScore() + "/" + ScoreHelper.getLevelMaxScore(user.getScore()));
			((TextView) findViewById(R.id.account_level)).setText("等级 " + (ScoreHelper.getLevel(user.getScore()) + 1));
			// With a null or empty URL, both image views keep whatever they already showed.
			if (user.getPhoto_url() != null && !"".equals(user.getPhoto_url())) {
				WebImageViewHelper.setUrlDrawable(accountPhoto, PhotoHelper.getPhotoURL_M(user.getPhoto_url()));
				WebImageViewHelper.setUrlDrawable(modAccountPhoto, PhotoHelper.getPhotoURL_M(user.getPhoto_url()));
			}
			// Logged-in users get the edit button in place of the login button, along with the
			// score and experience views.
			loginBtn.setVisibility(View.GONE);
			editBtn.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.account_level)).setVisibility(View.VISIBLE);
			((RatingBar) findViewById(R.id.account_score)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.account_lvdtl)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.account_exper)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.account_name)).setText(getString(R.string.account_anonymous));
			((TextView) findViewById(R.id.account_level)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.account_exper)).setVisibility(View.GONE);
			((RatingBar) findViewById(R.id.account_score)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.account_lvdtl)).setVisibility(View.GONE);

			loginBtn.setVisibility(View.VISIBLE);
			editBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes when the new password is empty or has at least 6 characters. For example, "abc12"
	 * (length 5) shows an error and returns false. The old password is not checked here; on
	 * success both values are copied into ur.
	 */
	private boolean checkForm() {
		String npassword = ((EditText) findViewById(R.id.new_password)).getText().toString() , opassword = ((EditText) findViewById(R.id.old_password)).getText().toString();

		boolean passwordOk = false;
		if (!"".equals(npassword) && npassword.length() < 6) {
			ToastHelper.showError(getString(R.string.reg_err_password_length_invalid));
			passwordOk = false;
		} else {
			ur.setOld_pwd(opassword);
			ur.setNew_pwd(npassword);
			passwordOk = true;
		}

		return passwordOk;
	}

	/**
	 * Opens UserHelper's login dialog. Its register link starts RegisterActivity with
	 * REQ_CODE_REGISTER, which onActivityResult handles.
	 */
	private void login() {
		UserHelper.getInstance().LoginDialog(this, new UserHelper.LoginTaskCallback() {

			@Override
			public void onClickRegist() {
				redirectForResult(RegisterActivity.class, null, Constants.REQ_CODE_REGISTER);
			}

			@Override
			public void beforeTaskExecute() {
				DialogHelper.showWaitDialog(UserActivity.this, getString(R.string.login_login_message));
			}

			@Override
			public void inPostExecuteCore(final Integer result, final String messageFromServer) {
				// Result 0 means success. Any other result shows the server's message. The wait
				// dialog is dismissed in both cases.
				if (result == 0) {
					ToastHelper.showMessage("登录成功");
					loadUser();
				} else
					ToastHelper.showMessage(messageFromServer);

				DialogHelper.dismissTopAlertDialog();
			}
		});
	}

	// 修改密码
	public class Modify extends BaseAsyncTask<Void, Void, Integer> {

		/**
		 * Returns 0 when the server reports success, 1 when it rejects the change (its
		 * error_message is stored in messageFromServer), and 2 on any exception. On success only
		 * city and sex are copied into the local user before it is saved; the passwords are not
		 * stored.
		 */
		@Override
		protected Integer doInBackground(final Void... params) {

			DataService ds = new DataService();
			JSONObject json;
			try {
				json = ds.usermodify(ur);
				if (json.getBoolean("success")) {
					user.setCity_id(ur.getCity_id());
					user.setSex(ur.getSex());
					UserHelper.saveUserToLocal(user);
					return 0;
				} else {
					messageFromServer = json.getString("error_message");
					return 1;
				}
			} catch (JSONException e) {
				AutoLog.e(e.getMessage());
			} catch (Exception e) {
				AutoLog.e(e.getMessage());
			}
			return 2;
		}

		@Override
		protected void onPostExecuteCore(final Integer result) {
			// Closes the wait dialog opened by the save button, whatever the result.
			closeWaitDialog();
			if (result == 0) {
				loadUser();
				ToastHelper.showMessage("修改成功");
				// The activity closes on success, so loadUser's refresh only matters until it
				// finishes.
				UserActivity.this.finish();
				isFirstTime=true;
			} else if (result == 1)
				ToastHelper.showMessage(messageFromServer);
			else
				ToastHelper.showMessage(getString(R.string.err_network_disconnected));

			super.onPostExecuteCore(result);
		}
	}

	// 省
	public class Province extends BaseAsyncTask<Void, Void, Integer> {

		/**
		 * Stays 0 when the no-argument constructor is used.
		 */
		private long currentCityId;

		public Province() {
		}

		public Province(final long currentCityId) {
			this.currentCityId = currentCityId;
		}

		@Override
		protected Integer doInBackground(final Void... params) {

			DataService ds = new DataService();
			// The adapter is built here in the background but attached to the spinner only in
			// onPostExecuteCore, on the UI thread.
			provinces = ds.getProvinces();
			provinceAdpt = new ArrayAdapter<City>(UserActivity.this, android.R.layout.simple_spinner_item, provinces) {

				@Override
				public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

					View view = getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
					((TextView) view.findViewById(R.id.text1)).setText(this.getItem(position).toString());

					return view;
				}
			};
			return 0;
		}

		@Override
		protected void onPostExecuteCore(final Integer result) {

			if (result == 0) {
				provinceAdpt.notifyDataSetChanged();
				province.setAdapter(provinceAdpt);
				DataService ds = new DataService();
				// Provinces are matched by name against the province looked up for the stored city
				// id. The first match is selected, and that selection starts Cities through the
				// province listener.
				String provinceName = ds.getProvinceByCityId(currentCityId);
				for (int i = 0; i < provinces.size(); i++) {
					City c = provinces.get(i);
					if (c.getName().equals(provinceName)) {
						province.setSelection(i);
						break;
					}
				}
			}
		}
	}

	// 城市
	public class Cities extends BaseAsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(final Long... params) {
			DataService ds = new DataService();
			// params[0] is the province id passed by the province listener.
			cities = ds.getCities(params[0]);
			cityAdpt = new ArrayAdapter<City>(UserActivity.this, android.R.layout.simple_spinner_item, cities) {

				@Override
				public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

					View view = getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
					((TextView) view.findViewById(R.id.text1)).setText(this.getItem(position).toString());

					return view;
				}
			};
			return 0;
		}

		@Override
		protected void onPostExecuteCore(final Integer result) {
			if (result == 0) {
				cityAdpt.notifyDataSetChanged();
				city.setAdapter(cityAdpt);
				
				// Selects the row whose id equals the user's stored city id. If no row matches,
				// the spinner stays on its default item.
				if(isFirstTime){
					for (int i = 0; i < cities.size(); i++) {
						City c = cities.get(i);
						if (c.getCity_id() == user.getCity_id()) {
							city.setSelection(i);
						}
					}
					isFirstTime=false;
				}
				
			}
		}
	}

	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Photo changes are offered only when logged in; otherwise the tap is ignored.
			if (accountPhoto == v || modphoto == v) {
				if (UserHelper.isLogin())
					PhotoHelper.takePictureThenCropIt(UserActivity.this, PhotoHelper.TAKE_PICTURE_OPEN_PICTURE);
			} else if (userPath == v) {
				redirect(RouteListActivity.class, null);
			} else if (userComment == v) {
				// Comments need an account, so logged-out users get the login dialog instead.
				if (UserHelper.isLogin())
					redirect(UserCommentActivity.class, null);
				else
					login();
			} else if (userPayment == v) {
				redirect(RouteListActivity.class, null);
			} else if (loginBtn == v) {
				login();
			} else if (editBtn == v) {
				AutoLog.d("###########   city "+user.getCity_id());
				// Starts loading provinces for the user's stored city, then flips to the edit page
				// right away without waiting for the task. This runs only from editBtn, which is
				// visible only when logged in, so user is set.
				new Province(user.getCity_id()).execute();
				mViewFlipper.showNext();
			}
		}
	}

}
