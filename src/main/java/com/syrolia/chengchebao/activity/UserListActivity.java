/*
 * Lets the user pick another user from a paged server list, optionally filtered by a search key,
 * and returns the choice to the caller. onCreate wires the search panel and the footer, then
 * starts the first GetUsers load with whatever the name field holds. Each GetUsers writes the key,
 * cursor and page size into the shared relation, fetches up to 50 users through getOtherUsers, and
 * advances cursor. Its UI step appends the users and adds or removes the "more" footer by page
 * size. Tapping a row puts the user's id, name and photo URL in the result intent and finishes.
 */
package com.syrolia.chengchebao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.Relation;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.AutoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListActivity extends BaseActivity {
	/**
	 * Extra keys under which the chosen user is returned in the result intent.
	 */
	public static String KEY_OF_USER_ID = "user_id";
	public static String KEY_OF_USER_NAME = "user_name";
	public static String KEY_OF_USER_PHOTO = "user_photo";

	public static String KEY_OF_TYPE = "users_type";

	public static int TYPE_GET_OTHERS = 0;
	public static int TYPE_GET_NEARBY = 1;
	public static int TYPE_GET_FOLLOWEES = 2;
	public static int TYPE_GET_FOLLOWERS = 3;
	public static int TYPE_GET_FRIENDS = 4;

	/**
	 * Offset of the next page. It grows by the size of each fetched page and goes back to 0 when a
	 * new search starts.
	 */
	private int cursor = 0;
	private BaseListAdapter<User> userListAdapter;
	private List<User> users = new ArrayList<User>();

	private LinearLayout mMoreView;

	private ListView userListView;

	/**
	 * Query object shared by every GetUsers. The constructor sets its key, and doInBackground sets
	 * its cursor and count, so a newly built task replaces the key of earlier ones.
	 */
	private Relation relation;
	boolean isGettingData;
	
	private AutoCompleteTextView userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.userlist);

		((TextView) findViewById(R.id.NavigationTitle)).setText("用户列表");
		((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
		((Button) findViewById(R.id.NavigationLeftButton))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		((Button) findViewById(R.id.NavigationRightButton))
				.setText("搜索");
		((Button) findViewById(R.id.NavigationRightButton))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// The search button toggles the search panel between shown and gone.
						if (findViewById(R.id.user_search_panel).getVisibility() == View.GONE) {
							findViewById(R.id.user_search_panel).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.user_search_panel).setVisibility(View.GONE);
						}
					}
				});

		userName=(AutoCompleteTextView) findViewById(R.id.user_name);
		(findViewById(R.id.imagebtn_user_search)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
				
				// A new search restarts paging from 0 and clears the old rows before the first
				// page of results arrives.
				cursor = 0;
				users.clear();
				userListAdapter.notifyDataSetChanged();
				waitDialog(null, "查询中...");
				(new GetUsers(userName.getText().toString())).execute(new Void[0]);

			}
		});
		(findViewById(R.id.user_name_clear)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userName.setText("");
			}
		});
		// Must exist before the first GetUsers is constructed, because the constructor writes to
		// it.
		relation = new Relation();

		userListAdapter = new BaseListAdapter<User>(users,
				new BaseListAdapter.ListAdapterCallback() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						User u = users.get(position);
						// A fresh row for every call, so both gender icons start in the layout's
						// default state.
						convertView = getLayoutInflater().inflate(R.layout.userlist_item, null);
						((TextView) convertView.findViewById(R.id.account_name)).setText(u.getUsername());
						// Only a non-empty photo URL loads an image, using the small-size URL from
						// PhotoHelper. Otherwise the layout's default portrait stays.
						if (u.getPhoto_url() != null && !"".equals(u.getPhoto_url())) {
							ImageView icon = (ImageView) convertView.findViewById(R.id.account_portrait);

							WebImageViewHelper.setUrlDrawable(icon,
									PhotoHelper.getPhotoURL_S(u.getPhoto_url()));
						}
						// A sex value other than "f" or "m" shows neither icon.
						if ("f".equals(u.getSex())) {
							convertView.findViewById(R.id.female).setVisibility(View.VISIBLE);
						}
						if ("m".equals(u.getSex())) {
							convertView.findViewById(R.id.male).setVisibility(View.VISIBLE);
						}
						return convertView;
					}
				});
		userListView = (ListView) findViewById(R.id.user_list);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = users.get(position);
				Intent it = new Intent();
				it.putExtra(KEY_OF_USER_ID, user.getUser_id());
				it.putExtra(KEY_OF_USER_NAME, user.getUsername());
				it.putExtra(KEY_OF_USER_PHOTO, user.getPhoto_url());
				setResult(RESULT_OK, it);
				finish();
			}
		});
		mMoreView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.pull_to_refresh_bottom, null);
		mMoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner shown here is hidden again by GetUsers.onPostExecuteCore.
				mMoreView.findViewById(R.id.pull_to_refresh_more_progress)
						.setVisibility(View.VISIBLE);				
				(new GetUsers(userName.getText().toString())).execute(new Void[0]);

			}
		});
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		userListView.addFooterView(mMoreView);
		userListView.setAdapter(userListAdapter);

		// The first load uses the current name field, normally empty, so the key becomes null and
		// the list is unfiltered.
		mMoreView.findViewById(R.id.pull_to_refresh_more_progress)
				.setVisibility(View.VISIBLE);
		(new GetUsers(userName.getText().toString())).execute(new Void[0]);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public class GetUsers extends BaseAsyncTask<Void, Void, Integer> {
		private List<User> userlist = new ArrayList<User>();

		/**
		 * Runs on the calling thread. An empty or null key is stored as null so the query is
		 * unfiltered.
		 */
		public GetUsers(String key) {
			if (key != null && !"".equals(key)) {
				relation.setKey(key);
			} else {
				relation.setKey(null);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			isGettingData = true;
			DataService ds = new DataService();

			try {
				// Example: starting from 0, a full page of 50 leaves cursor at 50, so the next
				// request begins at 50 and then at 100.
				relation.setCursor(cursor);
				// The page size of 50 matches the "count < 50" last-page test in
				// onPostExecuteCore.
				relation.setCount(50);

				JSONObject json = ds.getOtherUsers(relation);
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("users");
					userlist = JsonHelper.jsonToArray(array,
							User.class);
				} else
					return 1;

				// advance by the size of the page just fetched
				cursor += userlist.size();
				return 0;

			} catch (JSONException e) {
				AutoLog.e(e.getMessage());
			} catch (Exception e) {
				AutoLog.e( e.getMessage());
				e.printStackTrace();
			}
			// Exceptions give 2, which leaves the list unchanged but still closes the dialog.
			return 2;
		}

		@Override
		protected void onCancelled() {
			isGettingData = false;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			mMoreView.findViewById(R.id.pull_to_refresh_more_progress)
					.setVisibility(View.GONE);
			// Only a successful fetch appends users. Failures just hide the spinner and dialog.
			if (result == 0) {
				int count=userlist.size();
				users.addAll(userlist);
				// A page shorter than 50 is the last one, so the footer is removed. A full page
				// puts the footer back if an earlier short page removed it.
				if (count < 50) {
					if (userListView.getFooterViewsCount() > 0)
						userListView.removeFooterView(mMoreView);
				} else if (userListView.getFooterViewsCount() == 0)
					userListView.addFooterView(mMoreView);
				userListAdapter.notifyDataSetChanged();
			}
			// Cleared whatever the result, as in onCancelled.
			isGettingData = false;
			closeWaitDialog();
			super.onPostExecuteCore(result);
		}
	}
	
}
