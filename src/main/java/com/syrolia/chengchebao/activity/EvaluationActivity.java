/*
 * Shows the ratings and remarks that riders left for the current bus line, and lets the user post
 * one. A ViewFlipper holds two pages: the list and a form. Spinner and star changes are written
 * straight into signAdv, which onResume fills with the current line and stops, and Like or Hate
 * sends it through PostSignAdv. The list starts from the local store. Pulling down runs
 * GetNewSigns for newer signs, and the More footer runs GetSigns for older stored signs, which
 * falls back to GetRemoteSigns when the store has none. getView widens min_id and max_id as rows
 * are drawn, so the paging bounds follow what has been shown.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.helper.JsonHelper;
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
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.PullToRefreshListView;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluationActivity extends BaseActivity {

	private ViewFlipper mViewFlipper;
	private Button write, back, refresh, like, hate;

	private Spinner crowded, waiting, thief, comfort;
	private RatingBar score;

	/**
	 * Lowest and highest sign ids seen so far; 0 means none yet. getView widens them for each row
	 * it draws, and GetSigns lowers min_id. They bound the next fetch of older and newer signs.
	 */
	private long min_id, max_id = 0;
	private SignAdvance signAdv;

	private PullToRefreshListView commentItemsList;
	private BaseListAdapter<Sign> listAdapter;
	private List<Sign> datalist = new ArrayList<Sign>();

	/**
	 * Set before each fetch starts and cleared when it ends. Only the Refresh button checks it.
	 */
	private boolean isGettingSign = false;
	/**
	 * Only GetNewSigns and GetRemoteSigns set this, and only to true, when a page comes back
	 * short. While it holds, both of them hide the More footer each time they complete.
	 */
	private boolean isEndofSign = false;

	/**
	 * The rider's current status. onResume, getLocalSigns and every fetch read it again, and
	 * PostSignAdv stamps it with the post time and saves it.
	 */
	private Status status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate);

		findViewById(R.id.Post).setVisibility(View.GONE);
		mViewFlipper = (ViewFlipper) findViewById(R.id.evaluateFlipper);
		write = (Button) findViewById(R.id.Write);
		like = (Button) findViewById(R.id.like);
		hate = (Button) findViewById(R.id.hate);
		back = (Button) findViewById(R.id.Back);
		refresh = (Button) findViewById(R.id.Refresh);

		write.setOnClickListener(new ClickEvent());
		like.setOnClickListener(new ClickEvent());
		hate.setOnClickListener(new ClickEvent());
		back.setOnClickListener(new ClickEvent());
		refresh.setOnClickListener(new ClickEvent());

		crowded = (Spinner) findViewById(R.id.evalute_crowded);
		thief = (Spinner) findViewById(R.id.evalute_thief);
		comfort = (Spinner) findViewById(R.id.evalute_comfort);
		waiting = (Spinner) findViewById(R.id.evalute_waiting);

		// Each spinner lists its resource array. Position i is stored as 2i, and rows read stored
		// / 2 back as the index, so entry 3 is sent as 6 and shown again as entry 3.
		ArrayAdapter<CharSequence> waitAdpt = ArrayAdapter.createFromResource(
				this, R.array.waiting, R.layout.spinner_item);
		waiting.setAdapter(waitAdpt);

		ArrayAdapter<CharSequence> crowdedAdpt = ArrayAdapter
				.createFromResource(this, R.array.crowded, R.layout.spinner_item);
		crowded.setAdapter(crowdedAdpt);

		ArrayAdapter<CharSequence> thiefAdpt = ArrayAdapter
				.createFromResource(this, R.array.thief, R.layout.spinner_item);
		thief.setAdapter(thiefAdpt);

		ArrayAdapter<CharSequence> comfortAdpt = ArrayAdapter
				.createFromResource(this, R.array.comfort, R.layout.spinner_item);
		comfort.setAdapter(comfortAdpt);

		score = (RatingBar) findViewById(R.id.comment_score);

		score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					// Stars are doubled into a whole number: 3.5 stars gives 7, and a row shows 7
					// / 2f = 3.5 stars again.
					signAdv.setFeeling((int) (rating * 2));
				}
			});

		waiting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 stores 0, which rows treat as no answer and leave hidden.
						signAdv.setWaiting_time(position * 2);
					};

					public void onNothingSelected(AdapterView<?> parent) {
					};

				});

		crowded.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						signAdv.setCrowded(position * 2);
					};

					public void onNothingSelected(AdapterView<?> parent) {
					};

				});

		thief.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						signAdv.setThief(position * 2);
					};

					public void onNothingSelected(AdapterView<?> parent) {
					};

				});

		comfort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						signAdv.setComfort(position * 2);
					};

					public void onNothingSelected(AdapterView<?> parent) {
					};

				});

		// Rows are built from datalist by position, so anything added to datalist shows only after
		// notifyDataSetChanged.
		listAdapter = new BaseListAdapter<Sign>(datalist,
				new BaseListAdapter.ListAdapterCallback() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						final Sign sign = datalist.get(position);
						View view;

						// The list may hand back a recycled row, which is why each field below is
						// reset rather than only set when present.
						if (convertView != null) {
							view = convertView;
						} else {
							view = getLayoutInflater().inflate(
									R.layout.comment_item, null);
						}

						User signUser = sign.getUser();

						((TextView) view.findViewById(R.id.account_name))
								.setText(signUser == null ? getString(R.string.account_anonymous)
										: signUser.getUsername());
						((TextView) view.findViewById(R.id.comment_content))
								.setText(sign.getContent());
						// Turns created_time into a time relative to now. It is parsed with the
						// same pattern that PostSignAdv uses to stamp the status.
						PrettyTime prettyTime = new PrettyTime();
						((TextView) view.findViewById(R.id.comment_date))
								.setText(prettyTime.format(Utils.stringToDate(
										sign.getCreated_time(),
										"yyyy-MM-dd HH:mm:ss")));

						// The score block is turned on for every row; only the four labelled parts
						// below depend on the sign.
						view.findViewById(R.id.comment_score_view)
								.setVisibility(View.VISIBLE);
						// A stored 0 (first spinner entry) hides the label, as a reused row may
						// still show another sign's. Any other value is halved to pick the label.
						view.findViewById(R.id.waiting_view).setVisibility(View.GONE);
						view.findViewById(R.id.crowded_view).setVisibility(View.GONE);
						view.findViewById(R.id.thief_view).setVisibility(View.GONE);
						view.findViewById(R.id.comfort_view).setVisibility(View.GONE);
						if (sign.getWaiting_time() != 0) {
							view.findViewById(R.id.waiting_view)
									.setVisibility(View.VISIBLE);
							((TextView) view.findViewById(R.id.waiting))
									.setText(getResources().getStringArray(
											R.array.waiting)[sign
											.getWaiting_time() / 2]);
						}
						if (sign.getCrowded() != 0) {
							view.findViewById(R.id.crowded_view)
									.setVisibility(View.VISIBLE);
							((TextView) view.findViewById(R.id.crowded))
									.setText(getResources().getStringArray(
											R.array.crowded)[sign.getCrowded() / 2]);
						}
						if (sign.getThief() != 0) {
							view.findViewById(R.id.thief_view).setVisibility(
									View.VISIBLE);
							((TextView) view.findViewById(R.id.thief))
									.setText(getResources().getStringArray(
											R.array.thief)[sign.getThief() / 2]);
						}
						if (sign.getComfort() != 0) {
							view.findViewById(R.id.comfort_view).setVisibility(
									View.VISIBLE);
							((TextView) view.findViewById(R.id.comfort))
									.setText(getResources()
											.getStringArray(R.array.comfort)[sign
											.getComfort() / 2]);
						}

						RatingBar rowScore = (RatingBar) view
								.findViewById(R.id.comment_score);
						rowScore.setRating(sign.getFeeling() / 2f);

						User currUser = UserHelper.getCurrentUser();

						// A reused row may still show, or still await, another sign's portrait.
						ImageView portrait = (ImageView) view.findViewById(R.id.account_portrait);
						portrait.setImageDrawable(null);
						WebImageViewHelper.setUrlDrawable(portrait, null);
						if (signUser != null) {
							// For the viewer's own signs, the portrait comes from the current
							// user's record and not from the user attached to the sign. A null or
							// empty photo URL leaves the cleared portrait blank.
							if (signUser.getUser_id() == currUser.getUser_id()) {
								if (currUser.getPhoto_url() != null
										&& !"".equals(currUser.getPhoto_url())) {
									WebImageViewHelper
											.setUrlDrawable(
													portrait,
													PhotoHelper
															.getPhotoURL_S(currUser
																	.getPhoto_url()));
								}
							} else {
								if (signUser.getPhoto_url() != null
										&& !"".equals(signUser.getPhoto_url())) {
									WebImageViewHelper
											.setUrlDrawable(
													portrait,
													PhotoHelper
															.getPhotoURL_S(signUser
																	.getPhoto_url()));
								}
							}
						}

						// Because the bounds widen on draw, they cover only rows the list has
						// rendered. 0 counts as unset, so the first row drawn sets both. For
						// example, drawing ids 40, 37 and 35 leaves min_id 35 and max_id 40.
						min_id = (min_id == 0 ? sign.getSign_id() : Math.min(
								sign.getSign_id(), min_id));
						max_id = (max_id == 0 ? sign.getSign_id() : Math.max(
								sign.getSign_id(), max_id));

						return view;
					}
				});

		commentItemsList = (PullToRefreshListView) findViewById(R.id.evaluate_list);
		commentItemsList.setFastScrollEnabled(true);
		// Pulling down asks for newer signs. The footer's More asks for older ones, from the local
		// store first.
		commentItemsList
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						isGettingSign = true;
						new GetNewSigns().execute();
					}

					@Override
					public void onClickMore() {
						isGettingSign = true;
						new GetSigns().execute();
					}
				});

		// This has to come after commentItemsList is found, because an empty store makes it start
		// a refresh on that view.
		getLocalSigns(); 

		commentItemsList.setAdapter(listAdapter);
	}

	@Override
	protected void onResume() {
		// The title is the current line name followed by a fixed suffix.
		status = UserHelper.getCurrentStatus();
		((TextView) findViewById(R.id.NavigationTitle)).setText(status
				.getCurrent_busline() + " 的评价");
		// Brought up to the current status on every resume, so a post always carries the line,
		// stops, category and permission in effect now. It is made once: the spinners and the
		// rating bar set their values only when they change, so a new one would lose them.
		if (signAdv == null)
			signAdv = new SignAdvance();
		signAdv.setCity_id(UserHelper.getCityId());
		signAdv.setLine(status.getCurrent_busline());
		signAdv.setDst_station(status.getCurrent_dest());
		signAdv.setCur_station(status.getCurrent_stop());
		signAdv.setCategory(status.getCurrent_category());
		signAdv.setPermission(status.getPermission());
		signAdv.setSpecial(Constants.SIGN_SPECIAL_LINE);

		super.onResume();
	}

	/**
	 * Loads the stored signs for the current line synchronously on the UI thread. On the call from
	 * onCreate, min_id is still 0. An empty result starts a remote refresh with the pull header
	 * shown.
	 */
	private void getLocalSigns() {
		DataService ds = new DataService();
		status = UserHelper.getCurrentStatus();
		SignList cond = new SignList();
		cond.setCategory(0);
		cond.setCity_id(UserHelper.getCityId());
		cond.setLine(status.getCurrent_busline());
	
		cond.setSpecial(Constants.SIGN_SPECIAL_LINE);
		cond.setMin_id(min_id);
	
		List<Sign> signs = ds.listLocalSign(cond);
		datalist.addAll(signs);

		if (datalist.size() == 0) {
			isGettingSign = true;
			commentItemsList.prepareForRefresh();
			commentItemsList.setStackFromBottom(false);
			new GetNewSigns().execute();
		}
	}

	/**
	 * Used by the Refresh button and after a successful post. It shows the refresh header and sets
	 * isGettingSign before the fetch, so the button ignores repeated taps.
	 */
	private void refresh() {
		isGettingSign = true;
		commentItemsList.prepareForRefresh();
		commentItemsList.setStackFromBottom(false);
		new GetNewSigns().execute();
	}

	/**
	 * Fetches newer signs from the server, saves them in the local store and puts them at the top
	 * of the list. The result is 0 on success, 1 when the server refuses and 2 on an error. Only 0
	 * changes the list, but the header and footer are reset in all three cases.
	 */
	public class GetNewSigns extends BaseAsyncTask<Void, Void, Integer> {
		private List<Sign> signs;

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();
			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
		
			cond.setSpecial(Constants.SIGN_SPECIAL_LINE);
			// A max_id of 0, meaning nothing drawn yet, asks for the newest page; the end check
			// below depends on it.
			cond.setMax_id(max_id);
		
			try {
				JSONObject json = ds.listsign(cond);
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("signs");
					signs = JsonHelper.jsonToArray(array, Sign.class);
					if (signs != null && signs.size() != 0) {
						ds.putLocalSign(signs);
					}
					// A first page (nothing shown yet) shorter than the requested count, or no page
					// at all, means nothing further remains. The footer is then hidden. A later
					// refresh asks only for newer signs and says nothing of older ones.
					if (cond.getMax_id() == 0 && (signs == null || signs.size() < cond.getCount())) {
						isEndofSign = true;
					}
					result = 0;
				} else {
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// signs stays null when the server refused or the request threw, so only a successful
			// reply adds rows.
			if (result == 0) {
				if (signs != null)
					datalist.addAll(0, signs);
				listAdapter.notifyDataSetChanged();
			}
			isGettingSign = false;
			commentItemsList.onRefreshComplete();

			if (isEndofSign) {
				commentItemsList.hiddenBottomView();
			} else {
				commentItemsList.showBottomView();
			}

			commentItemsList.onMoreComplete();
		}

	}

	/**
	 * Asks the server for signs older than min_id, saves them locally and appends them to the
	 * list. GetSigns starts it when the local store has nothing more to give. Results follow
	 * GetNewSigns: 0 success, 1 refused, 2 error.
	 */
	public class GetRemoteSigns extends BaseAsyncTask<Void, Void, Integer> {

		List<Sign> signs;
	
		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();
			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
		
			cond.setSpecial(Constants.SIGN_SPECIAL_LINE);
			cond.setMin_id(min_id);
		
			try {
				JSONObject json = ds.listsign(cond);
				if (json.getBoolean("success")) {
					JSONArray array = json.getJSONArray("signs");
					signs = JsonHelper.jsonToArray(array, Sign.class);
					if (signs != null && signs.size() != 0) {
						ds.putLocalSign(signs);
					}
					// A page shorter than the count, an empty one too, means nothing older remains.
					if (signs == null || signs.size() < cond.getCount()) {
						isEndofSign = true;
					}

					result = 0;
				} else {
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}

			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// Rows are appended at the end, unlike GetNewSigns, which puts them at the top.
			if (result == 0) {
				if (signs != null)
					datalist.addAll(signs);
				listAdapter.notifyDataSetChanged();
			} else {
				commentItemsList.hiddenBottomView();
			}

			isGettingSign = false;
			if (isEndofSign) {
				commentItemsList.hiddenBottomView();
			} else {
				commentItemsList.showBottomView();
			}

			commentItemsList.onMoreComplete();
		}
	}

	/**
	 * Loads the next page of older signs from the local store. A non-empty page lowers min_id and
	 * gives 0. An empty page gives 1, which hands the work over to GetRemoteSigns.
	 */
	public class GetSigns extends BaseAsyncTask<Void, Void, Integer> {
		private List<Sign> signs;

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			DataService ds = new DataService();
			status = UserHelper.getCurrentStatus();
			SignList cond = new SignList();
			cond.setCategory(0);
			cond.setCity_id(UserHelper.getCityId());
			cond.setLine(status.getCurrent_busline());
		
			cond.setSpecial(Constants.SIGN_SPECIAL_LINE);
			cond.setMin_id(min_id);
		
			try {
				signs = ds.listLocalSign(cond);
				if (signs == null) {
					result = 1;
				} else {
					if (signs.size() != 0) {
						// The page joins datalist on the UI thread; joined is datalist as it will be then.
						List<Sign> joined = new ArrayList<Sign>(datalist);
						joined.addAll(signs);
						// The new bound is the last id of the page. With min_id 120 and a page
						// ending at 100, min_id becomes 100; with min_id 0, the page's last id is
						// taken as is.
						min_id = (min_id == 0 ? joined.get(joined.size() - 1)
								.getSign_id() : Math.min(
								joined.get(joined.size() - 1).getSign_id(),
								min_id));
					
						cond.setMin_id(min_id);
					}
					result = signs.size() > 0 ? 0 : 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}

			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// The page is appended even when it is empty; an empty page then leads to result 1
			// below.
			if (signs != null) {
				datalist.addAll(signs);
				listAdapter.notifyDataSetChanged();
			}
			if (result == 0) {
				AutoLog.d("############# " + signs.size());
				isGettingSign = false;
				// A page of 20 or more may not be the last, so the footer stays. For example, 20
				// signs show More and 19 hide it.
				if (signs != null && signs.size() >= 20) {
					commentItemsList.showBottomView();
				} else {
					commentItemsList.hiddenBottomView();
				}
				commentItemsList.onMoreComplete();
			} else if (result == 1) {
				// The remote task clears isGettingSign and completes the footer itself.
				new GetRemoteSigns().execute();
			}
		}
	}

	/**
	 * Sends signAdv to the server. On success, the message UserHelper.addScore builds from the
	 * reply is kept; otherwise the server's error_message is kept. Back on the UI thread, success
	 * stamps and saves the status, restores the tab bar, returns to the list page and refreshes. A
	 * refusal toasts the server's message, and an error toasts a network notice.
	 */
	public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			DataService ds = new DataService();
			try {
				JSONObject json = ds.putsign(signAdv);
				if (json.getBoolean("success")) {
					result = 0;
					messageFromServer = UserHelper.addScore(json);
				} else {
					messageFromServer = json.getString("error_message");
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
			return result;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			if (result == 0) {
				status.setUpdate_status_time(Utils.dateToString(new Date(),
						"yyyy-MM-dd HH:mm:ss"));
				UserHelper.saveCurrentStatus(status);
				getParent().findViewById(R.id.MainTabs).setVisibility(View.VISIBLE);
				mViewFlipper.showPrevious();
				refresh();
			} else if (result == 1) {
				ToastHelper.showMessage(messageFromServer);
			} else {
				ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
			}
			// Runs before the wait dialog that the Like or Hate click opened is closed.
			super.onPostExecuteCore(result);
			closeWaitDialog();
		}
	}

	/**
	 * One listener class serves all five buttons and dispatches on which view was clicked.
	 */
	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (write == v) {
				mViewFlipper.showNext();
				// The tab bar belongs to the parent activity. It is hidden while the form is open
				// and restored by Back or a successful post.
				getParent().findViewById(R.id.MainTabs)
						.setVisibility(View.GONE);
			} else if (back == v) {
				getParent().findViewById(R.id.MainTabs)
						.setVisibility(View.VISIBLE);
				mViewFlipper.showPrevious();
			} else if (like == v || hate == v){
				// The form's text is read only at send time, while the spinners and stars are
				// already in signAdv. Like and Hate send signAdv the same way.
				signAdv.setContent(((EditText)findViewById(R.id.evaluate_content)).getText().toString());
				waitDialog(null, "提交中请稍后");
				UmengHelper.onEvent(EvaluationActivity.this, Constants.EVENT_LINE_EVALUATE);
				new PostSignAdv().execute();
			} else if (refresh == v) {
				if(isGettingSign){
					return;
				}
				refresh();
			}
		}
	}
}
