/*
 * Runs the registration screen. A background task loads the provinces. Each province the user
 * picks starts a city load, and each city the user picks writes its id into the shared
 * UserRegister object. The sex spinner also writes a code into that object. On submit, the form is
 * checked and the email, password and username are copied into the same object. A Register task
 * then sends it through DataService and, on success, saves the user locally and finishes with
 * RESULT_OK. The spinner listeners read the provinces and cities lists by position, so each list
 * must match the adapter the background tasks installed.
 */
package com.syrolia.chengchebao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.UserRegister;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	

	/**
	 * Both lists are replaced by the background tasks, and the selection listeners index them by
	 * spinner position.
	 */
	private List<City> provinces, cities;// 省、市

	private ArrayAdapter<City> provinceAdpt, cityAdpt;

	private Spinner province, city, sex;

	private CheckBox agreement;

	/**
	 * Collects the sex, city id, email, password and username from the listeners and from
	 * checkForm, and is sent as one request by Register.
	 */
	private UserRegister ur;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AutoLog.i("RegisterActivity:onCreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.register);
		this.agreement = (CheckBox) this.findViewById(R.id.reg_agreement);
		((Button) findViewById(R.id.NavigationLeftButton)).setText(this
				.getString(R.string.btn_historyback));

		((Button) findViewById(R.id.NavigationLeftButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						RegisterActivity.this.finish();
					}
				});
		// init must run before the Province task, because the task's post-execute step sets an
		// adapter on the province spinner that init looks up.
		this.init();
		(new Province()).execute();

	}

	private void init() {
		this.ur = new UserRegister();
		this.province = (Spinner) this.findViewById(R.id.province);
		this.city = (Spinner) this.findViewById(R.id.city);
		this.sex = (Spinner) this.findViewById(R.id.sex);
		// Empty placeholder adapters give the spinners something to show until the Province and
		// Cities tasks swap in loaded ones.
		this.provinceAdpt = new ArrayAdapter<City>(RegisterActivity.this,
				android.R.layout.simple_spinner_item, new City[0]) {

		};
		this.cityAdpt = new ArrayAdapter<City>(RegisterActivity.this,
				android.R.layout.simple_spinner_item, new City[0]) {

		};
		this.province.setAdapter(this.provinceAdpt);
		this.city.setAdapter(this.cityAdpt);
		ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new String[] { "请选择", "男", "女", "保密" }) {
			// Each drop-down row is inflated fresh, ignoring convertView. Row 0, the prompt entry,
			// is drawn with a black background and white text.
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = RegisterActivity.this.getLayoutInflater().inflate(
						R.layout.spinner_item, parent, false);
				((TextView) view.findViewById(R.id.text1))
						.setText(this.getItem(position));
				if (position == 0) {
					((TextView) view.findViewById(R.id.text1)).setBackgroundColor(getContext().getResources().getColor(R.color.black));
					((TextView) view.findViewById(R.id.text1)).setTextColor(getContext().getResources().getColor(R.color.white));
					
				}
				return view;
			}
		};
		this.sex.setAdapter(sexAdapter);
		sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the position to a code: 1 gives "m", 2 gives "f" and 3 gives "n".
				switch (position) {
				case 1:
					RegisterActivity.this.ur.setSex("m");
					break;
				case 2:
					RegisterActivity.this.ur.setSex("f");
					break;
				case 3:
					RegisterActivity.this.ur.setSex("n");
					break;
				// Position 0 is the prompt entry. Choosing it moves the selection to 1 and records
				// "m", so the prompt is not kept as a choice.
				default:
					RegisterActivity.this.sex.setSelection(1);
					RegisterActivity.this.ur.setSex("m");
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		this.province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Every province selection starts a new Cities task for that province's city_id. For
			// example, picking index 3 loads the cities of provinces.get(3).
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				(new Cities())
						.execute(RegisterActivity.this.provinces.get(position)
								.getCity_id());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		this.city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from cities, which must be the list behind the adapter currently on the
				// city spinner.
				RegisterActivity.this.ur.setCity_id(RegisterActivity.this.cities.get(position).getCity_id());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		this.findViewById(R.id.register_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The wait dialog opens only after validation passes, and
						// Register.onPostExecuteCore closes it.
						if (checkForm()) {
							waitDialog(null,"提交中请稍后");
							(new Register()).execute();
						}
					}
				});
		this.findViewById(R.id.reg_agreement_link).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						redirect(AgreementActivity.class, null);

					}
				});

	}

	/**
	 * Runs the checks in a fixed order: agreement, non-empty email, email format, username,
	 * non-empty password, then password length of at least 6. The first failure shows a message
	 * and returns false. ur is filled only when every check passes. For example, "abc12" has
	 * length 5 and is rejected.
	 */
	private boolean checkForm() {
		if(!this.agreement.isChecked()){
			ToastHelper.showMessage("请先同意用户协议");
			return false;
		}
		String email = ((EditText) this.findViewById(R.id.reg_email)).getText()
				.toString();
		String username = ((EditText) this.findViewById(R.id.reg_username))
				.getText().toString();
		String password = ((EditText) this.findViewById(R.id.reg_password))
				.getText().toString();
		// An empty email and a badly formed email show the same message resource.
		if (email == null || email.equals("")) {
			ToastHelper.showError(this.getString(R.string.reg_err_email_required));
			return false;

		}
		if (!Utils.isEmail(email)) {
			ToastHelper.showError(this.getString(R.string.reg_err_email_required));
			return false;

		}
		if (username == null || username.equals("")) {
			ToastHelper.showError(this.getString(R.string.reg_err_username_required));
			return false;

		}
		if (password == null || password.equals("")) {
			ToastHelper.showError(this.getString(R.string.reg_err_password_required));
			return false;

		}
		if(password.length()<6){
			ToastHelper.showError(this.getString(R.string.reg_err_password_length_invalid));
			return false;

		}
		this.ur.setEmail(email);
		this.ur.setPwd(password);
		this.ur.setUsername(username);

		return true;
	}

	/**
	 * Fetches the provinces and builds their adapter in doInBackground. It always returns 0, so
	 * the post-execute step always installs the new adapter.
	 */
	public class Province extends BaseAsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			RegisterActivity.this.provinces = ds
					.getProvinces();
			RegisterActivity.this.provinceAdpt = new ArrayAdapter<City>(
					RegisterActivity.this,
					android.R.layout.simple_spinner_item, RegisterActivity.this.provinces) {
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent) {
					View view = RegisterActivity.this.getLayoutInflater().inflate(
							R.layout.spinner_item, parent, false);
					((TextView) view.findViewById(R.id.text1))
							.setText(this.getItem(position).toString());
					return view;
				}
			};
			return 0;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			if (result == 0) {
				RegisterActivity.this.provinceAdpt.notifyDataSetChanged();
				// Setting the adapter replaces the empty placeholder that init created.
				RegisterActivity.this.province.setAdapter(RegisterActivity.this.provinceAdpt);
			}
		}

	}

	/**
	 * Takes the province id as params[0], then rebuilds cities and cityAdpt together so the
	 * listener's indexes stay in line with the spinner.
	 */
	public class Cities extends BaseAsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(Long... params) {
			DataService ds = new DataService();
			RegisterActivity.this.cities = ds
					.getCities(params[0]);
			RegisterActivity.this.cityAdpt = new ArrayAdapter<City>(
					RegisterActivity.this,
					android.R.layout.simple_spinner_item,  RegisterActivity.this.cities){
				@Override
				public View getDropDownView(int position, View convertView,
											ViewGroup parent) {
					View view = RegisterActivity.this.getLayoutInflater().inflate(
							R.layout.spinner_item, parent, false);
					((TextView) view.findViewById(R.id.text1))
							.setText(this.getItem(position).toString());
					return view;
				}
			};
			return 0;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			if (result == 0) {
				RegisterActivity.this.cityAdpt.notifyDataSetChanged();
				RegisterActivity.this.city.setAdapter(RegisterActivity.this.cityAdpt);
			}
		}

	}

	/**
	 * Uses result codes: 0 means registered, 1 means the server refused with an error_message, and
	 * 2 means an exception was caught.
	 */
	public class Register extends BaseAsyncTask<Void, Void, Integer> {


		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			try {
				JSONObject json = ds
						.register(ur);
 				// The response's "success" flag picks the path. On success the User is parsed from
 				// the same JSON object before it is marked logged in and stored.
 				if(json.getBoolean("success")){
					User u = JsonHelper.jsonToObject(json, User.class);
					UserHelper.setLogin();
					UserHelper.saveUserToLocal(u);
					return 0;

				}else{
					// Keeps the server's text so that onPostExecuteCore can show it for result 1.
					this.messageFromServer = json.getString("error_message");
					return 1;
				}

			} catch (JSONException e) {
				AutoLog.e(e.getMessage());
			}catch(Exception e){
				AutoLog.e(e.getMessage());
			}
			// Reached only after one of the catch blocks has logged an exception.
			return 2;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// Closes the dialog opened by the submit click first, whatever the result.
			RegisterActivity.this.closeWaitDialog();
			if (result == 0) {
 				ToastHelper.showMessage("注册成功");
 				Intent it=new Intent();
				// RESULT_OK with an empty intent tells the calling activity that registration
				// succeeded.
				setResult(Activity.RESULT_OK,it);
				RegisterActivity.this.finish();
			} else if(result == 1){
				ToastHelper.showMessage(this.messageFromServer);
			}else {
				ToastHelper.showMessage(RegisterActivity.this.getString(R.string.err_network_disconnected));
			}
			// Hands off to the base class after this screen's handling.
			super.onPostExecuteCore(result);
		}

	}

}
