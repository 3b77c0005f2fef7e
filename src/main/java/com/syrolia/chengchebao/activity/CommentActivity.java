/*
 * Shows the messages ("signs") posted on the user's current bus line and lets the user post one. A
 * ViewFlipper switches between the list page and a compose page. onCreate builds the post template
 * from the saved status and fills datalist from the local store; when that is empty it asks the
 * server. GetNewSigns puts newer signs from the server on top. GetSigns appends an older page from
 * local storage and hands over to GetRemoteSigns when that page is short. PostSignAdv sends a new
 * sign and then triggers a refresh, while list rows record the lowest and highest sign ids drawn,
 * which bound the next queries.
 */
package com.syrolia.chengchebao.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.MenuHelper;
import com.syrolia.chengchebao.helper.PhotoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Sign;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.Constants;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.helper.WebImageViewHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.PullToRefreshListView;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {
	/**
	 * Rows in display order: server refreshes go on top and older pages go at the end. The adapter
	 * reads this list directly, so each change is followed by notifyDataSetChanged.
	 */
	private List<Sign> datalist = new ArrayList<Sign>();
	private PullToRefreshListView commentItemsList;
	private BaseListAdapter<Sign> listAdapter;
	private SignAdvance signAdv;
	private ViewFlipper mViewFlipper;
	private Button write, post, back, refresh;
	private EditText content;
	private Status status;

	/**
	 * Set while a load runs. Only the Refresh button checks it, so the pull and "more" gestures
	 * can still start a task.
	 */
	private boolean isGettingSign = false;
	/**
	 * Once true it is never reset in this class, and it keeps the list's bottom "more" view
	 * hidden.
	 */
	private boolean isEndofSign = false;
	/**
	 * Lowest and highest sign ids drawn so far, updated in getView, where 0 means none yet.
	 * GetNewSigns sends max_id, and the older-page tasks send min_id.
	 */
	private long max_id, min_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driving_comment);
		mViewFlipper = (ViewFlipper) findViewById(R.id.drivingCommentFlipper);
		write = (Button) findViewById(R.id.Write);
		post = (Button) findViewById(R.id.Post);
		back = (Button) findViewById(R.id.Back);
		refresh = (Button) findViewById(R.id.Refresh);
		write.setOnClickListener(new ClickEvent());
		post.setOnClickListener(new ClickEvent());
		back.setOnClickListener(new ClickEvent());
		refresh.setOnClickListener(new ClickEvent());
		content = (EditText) findViewById(R.id.comment_content);

		// The status supplies the line, stops, category and permission for both the title and the
		// post template.
		status = UserHelper.getCurrentStatus();
		((TextView) findViewById(R.id.NavigationTitle)).setText(status.getCurrent_busline() + " 上的留言");

		// One template serves every post from this screen; ClickEvent only fills in the content.
		signAdv = new SignAdvance();
		signAdv.setCity_id(UserHelper.getCityId());
		signAdv.setLine(status.getCurrent_busline());
		signAdv.setDst_station(status.getCurrent_dest());
		signAdv.setCur_station(status.getCurrent_stop());
		signAdv.setCategory(status.getCurrent_category());
		signAdv.setPermission(status.getPermission());
		signAdv.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);

		listAdapter = new BaseListAdapter<Sign>(datalist, new BaseListAdapter.ListAdapterCallback() {
			public View getView(int position, View convertView, ViewGroup parent) {
				Sign sign = datalist.get(position);
				ImageView icon;
				View view;
				// Reuses the recycled row when the list offers one, so the text fields below are
				// always overwritten.
				if (convertView != null) {
					view = convertView;
				} else {
					view = getLayoutInflater().inflate(R.layout.comment_item, null);
				}

				User signUser = sign.getUser();
				((TextView) view.findViewById(R.id.account_name)).setText(signUser == null ? getString(R.string.account_anonymous) : signUser.getUsername());
				((TextView) view.findViewById(R.id.comment_content)).setText(sign.getContent());
				// Created per row; the stored time string is parsed with the pattern below and
				// shown relative to now.
				PrettyTime prettyTime = new PrettyTime();
				((TextView) view.findViewById(R.id.comment_date)).setText(prettyTime.format(Utils.stringToDate(sign.getCreated_time(), "yyyy-MM-dd HH:mm:ss")));

				User currUser = UserHelper.getCurrentUser();
				// A reused row may still show, or still await, another sign's portrait.
				icon = (ImageView) view.findViewById(R.id.account_portrait);
				icon.setImageDrawable(null);
				WebImageViewHelper.setUrlDrawable(icon, null);
				if (signUser != null) {
					// For the user's own signs the current user's photo URL is used instead of the
					// one carried in the sign.
					if (signUser.getUser_id() == currUser.getUser_id()) {
						if (currUser.getPhoto_url() != null && !"".equals(currUser.getPhoto_url())) {
							WebImageViewHelper.setUrlDrawable(icon, PhotoHelper.getPhotoURL_S(currUser.getPhoto_url()));
						}
					} else {
						if (signUser.getPhoto_url() != null && !"".equals(signUser.getPhoto_url())) {
							WebImageViewHelper.setUrlDrawable(icon, PhotoHelper.getPhotoURL_S(signUser.getPhoto_url()));
						}
					}
				}

				// Ids are widened only for rows actually drawn, with 0 meaning unset: drawing
				// signs 50 then 48 gives max_id 50 and min_id 48. Redrawing rows already seen
				// changes nothing.
				min_id = min_id==0? sign.getSign_id() : Math.min(sign.getSign_id(), min_id);
				max_id = max_id==0? sign.getSign_id() : Math.max(sign.getSign_id(), max_id);
				return view;
			}
		});
		commentItemsList = (PullToRefreshListView) findViewById(R.id.waiting_info_list);
		commentItemsList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Pull-down fetches signs newer than max_id, while "more" reads older ones past
				// min_id.
				isGettingSign = true;
				new GetNewSigns().execute(); //async refresh from server
			}

			public void onClickMore() {
				isGettingSign = true;
				new GetSigns().execute(); //async fetch from local at first, if not a full page, then async fetch from server
			}
		});

		commentItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String menu_title_array[] = { "发送消息" };
				int idx = position - 1;//first item is the header view
				final User user = datalist.get(idx).getUser();
				final User currentUser = UserHelper.getCurrentUser();
				// The menu appears only for a logged-in user long-pressing another user's sign.
				// Anonymous signs, which have no user, get none.
				if (UserHelper.isLogin() && user != null && !user.getUsername().equals(currentUser.getUsername())) {
					MenuHelper.showListMenu(CommentActivity.this, "请选择", menu_title_array, new MenuHelper.ListMenuClickCallback() {
						public void clickCallback(int index) {
							switch (index) {
							case 0:
								Bundle mBundle = new Bundle();
								mBundle.putLong(MessageSendActivity.KEY_OF_USER_ID, user.getUser_id());
								mBundle.putString(MessageSendActivity.KEY_OF_USER_NAME, user.getUsername());
								mBundle.putString(MessageSendActivity.KEY_OF_USER_PHOTO, user.getPhoto_url());
								// Hands the sign author's id, name and photo URL to
								// MessageSendActivity.
								redirect(MessageSendActivity.class, mBundle);
								break;
							}
						}
					});
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		// Runs before setAdapter so the list first appears with the stored signs. min_id is still
		// 0 here, since no row has been drawn yet.
		getLocalSigns(); //get local signs first
		commentItemsList.setAdapter(listAdapter);
	}

	private void getLocalSigns() {
		DataService ds = new DataService();
		// Re-reads the status. The query covers the line only, not the stops or category of the
		// status.
		status = UserHelper.getCurrentStatus();

		SignList cond = new SignList();
		cond.setCategory(0);
		cond.setCity_id(UserHelper.getCityId());
		cond.setLine(status.getCurrent_busline());
		cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
		cond.setMin_id(min_id);
		List<Sign> signs = ds.listLocalSign(cond);
		datalist.addAll(signs);
		
		// When the local store has nothing for this line, a server refresh starts at once with the
		// header shown as refreshing, the same steps refresh() takes.
		if (datalist == null || datalist.size() == 0) {
			isGettingSign = true;
			commentItemsList.prepareForRefresh();
			commentItemsList.setStackFromBottom(false);
			new GetNewSigns().execute();
		}
	}

	/**
	 * One listener class serves all four buttons, told apart by identity. Write opens the compose
	 * page and hides the parent's tabs, and Back hides the keyboard and reverses that.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			if (write == v) {
				mViewFlipper.showNext();
				getParent().findViewById(R.id.MainTabs).setVisibility(View.GONE);
			} else if (back == v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				getParent().findViewById(R.id.MainTabs).setVisibility(View.VISIBLE);
				mViewFlipper.showPrevious();
			} else if (post == v) {
				// Only an exactly empty field is refused; text of spaces alone is sent.
				if ("".equals(content.getText().toString())) {
					ToastHelper.showMessage(getString(R.string.driving_comment_err_content_empty));
				} else {
					signAdv.setContent(content.getText().toString());
					UmengHelper.onEvent(CommentActivity.this, Constants.EVENT_LINE_CHAT);
					// PostSignAdv closes this dialog when it finishes, whatever the result.
					waitDialog(null, "提交中请稍后");
					new PostSignAdv().execute();
				}
			} else if (refresh == v) {
				// Ignored while a load is running, so repeated taps do not stack up refresh tasks.
				if(isGettingSign==false){
					refresh();
				}
			}
		}
	}

	/**
	 * Shows the refreshing header and then runs GetNewSigns, which clears isGettingSign and ends
	 * the header whatever the outcome.
	 */
	private void refresh() {
		isGettingSign = true;
		commentItemsList.prepareForRefresh();
		commentItemsList.setStackFromBottom(false);
		new GetNewSigns().execute(); //async refresh from server
	}

	/**
	 * Result codes: 0 means the server accepted the sign, 1 means it refused with error_message,
	 * and 2 means the request threw.
	 */
	public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			try {
				JSONObject json = ds.putsign(signAdv);
				if (json.getBoolean("success")) {
					// On success the sign is also written to local history, and the score reply
					// becomes the message.
					ds.updateLocalHistory(signAdv);
					messageFromServer = UserHelper.addScore(json);
					return 0;
				} else {
					messageFromServer = json.getString("error_message");
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
		}

		@Override
		protected void onPostExecuteCore(Integer resultCode) {
			if (resultCode == 0) {
				// Stamps and saves the status, then returns to the list page and refreshes, so the
				// new sign arrives with the others newer than max_id.
				status.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
				UserHelper.saveCurrentStatus(status);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				getParent().findViewById(R.id.MainTabs).setVisibility(View.VISIBLE);
				 
				content.setText("");
				mViewFlipper.showPrevious();
				refresh();

			} else if (resultCode == 1) {
				ToastHelper.showMessage(messageFromServer);
			} else {
				ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
			}
			// Runs for every code, before the dialog is closed.
			super.onPostExecuteCore(resultCode);
			closeWaitDialog();
		}
	}

	/**
	 * Fetches signs from the server for the top of the list. It returns 0 on success, 1 when the
	 * server reports failure and 2 on an exception.
	 */
	public class GetNewSigns extends BaseAsyncTask<Void, Void, Integer> {
		private List<Sign> signs;
		
		public GetNewSigns(){}

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();

			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
			cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
			cond.setMax_id(max_id);

			try {
				JSONObject json = ds.listsign(cond);
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("signs");
					signs = JsonHelper.jsonToArray(array, Sign.class);
					if (signs != null && signs.size() != 0) {
						// Stored locally so that later "more" pages read by GetSigns can include
						// them.
						ds.putLocalSign(signs);
					}
					// A first reply (nothing shown yet) shorter than the requested count means there
					// are no more signs to page through. A later refresh asks only for newer signs.
					if (cond.getMax_id() == 0 && (signs == null || signs.size() < cond.getCount())) {
						isEndofSign = true;
					}
					return 0;
				} else {
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
		}

		@Override
		protected void onPostExecuteCore(Integer resultCode) {
			if (resultCode == 0) {
				if (signs != null)
					datalist.addAll(0, signs);
				listAdapter.notifyDataSetChanged();
			}
			// These steps run for every result code, so the header and footer always leave their
			// loading state.
			isGettingSign = false;
			commentItemsList.onRefreshComplete();
			if ( isEndofSign ) {
				commentItemsList.hiddenBottomView();
			} else {
				commentItemsList.showBottomView();
			}
			commentItemsList.onMoreComplete();
		}
	}

	/**
	 * Reads the next older page from local storage. It returns 0 for a full page, 1 for a short
	 * page or a null list, and 2 on an exception.
	 */
	public class GetSigns extends BaseAsyncTask<Void, Void, Integer> {
		private List<Sign> signs;
		
		public GetSigns(){}

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();

			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
			cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
			// The page continues past min_id, the lowest id drawn so far.
			cond.setMin_id(min_id);

			try {
				signs = ds.listLocalSign(cond);
				if (signs == null) {
					return 1;
				} else {
					if (signs.size() != 0) {
						// The page joins datalist on the UI thread; joined is datalist as it will be then.
						List<Sign> joined = new ArrayList<Sign>(datalist);
						joined.addAll(signs);
						// min_id takes the id of the page's last sign, so GetRemoteSigns, run next
						// for a short page, continues after it. For example, a page ending at id
						// 30 with min_id 42 sets min_id to 30.
						min_id = min_id==0? joined.get(joined.size()-1).getSign_id() : Math.min(joined.get(joined.size()-1).getSign_id(), min_id);
						cond.setMin_id(min_id);
					}
					// A page of exactly the requested count ends the load here. Anything shorter
					// goes to the server for the rest.
					return signs.size() == cond.getCount() ? 0 : 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
		}

		@Override
		protected void onPostExecuteCore(Integer resultCode) {
			if (signs != null) {
				datalist.addAll(signs);
				listAdapter.notifyDataSetChanged();
			}
			// Code 2 does nothing more here, so isGettingSign stays set.
			if (resultCode == 0) {
				isGettingSign = false;
				commentItemsList.onMoreComplete();
			} else if (resultCode == 1) {
				// isGettingSign and the busy footer stay as they are until GetRemoteSigns
				// completes.
				new GetRemoteSigns().execute();
			}
		}
	}

	/**
	 * Fetches signs past min_id from the server and appends them, with the same result codes as
	 * GetNewSigns.
	 */
	public class GetRemoteSigns extends BaseAsyncTask<Void, Void, Integer> {
		private List<Sign> signs;
		public GetRemoteSigns(){}

		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();

			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
			cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
			cond.setMin_id(min_id);

			try {
				JSONObject json = ds.listsign(cond);
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("signs");
					signs = JsonHelper.jsonToArray(array, Sign.class);
					if (signs != null && signs.size() != 0) {
						// Cached so the same page can come from local storage next time.
						ds.putLocalSign(signs);
					}
					// A page shorter than the requested count, an empty one too, marks the end.
					if (signs == null || signs.size() < cond.getCount()) {
						isEndofSign = true;
					}
					return 0;
				} else {
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
		}

		@Override
		protected void onPostExecuteCore(Integer resultCode) {
			if (resultCode == 0) {
				if (signs != null)
					datalist.addAll(signs);
				listAdapter.notifyDataSetChanged();
			}
			// Runs for every result. Unlike GetNewSigns, it only hides the footer and never shows
			// it.
			isGettingSign = false;
			if (isEndofSign)
				commentItemsList.hiddenBottomView();
			commentItemsList.onMoreComplete();
		}
	}
}
