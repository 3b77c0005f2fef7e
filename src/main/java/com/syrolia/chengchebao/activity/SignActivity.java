/*
 * Lets the user report a bus sign (line, current stop, destination, permission flag) through a
 * simple form and an advanced form that adds content, purpose and crowding. A timer task loads the
 * city's lines off the UI thread into busAdapter, which both line fields share, while getStations
 * refills the stations list behind all four station fields. Both forms share
 * currentLineSimpleName, currentLineFullName, searchedLine, lastLocation and signType, and most
 * handlers write both forms at once. Posting saves the updated Status, starts PostSign or
 * PostSignAdv, opens WaitingActivity and finishes, leaving the upload to save the returned id
 * later.
 */
package com.syrolia.chengchebao.activity;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.Geocoding;
import com.syrolia.chengchebao.cond.Sign;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.dialog.NearbyDialog;
import com.syrolia.chengchebao.dialog.NearbyDialog.OnNearbyItemClick;
import com.syrolia.chengchebao.dialog.StationDialog;
import com.syrolia.chengchebao.dialog.StationDialog.OnListItemClick;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.service.GeoService;
import com.syrolia.chengchebao.service.LocationService;
import com.syrolia.chengchebao.task.GetNearbyLines;
import com.syrolia.chengchebao.task.GetNearbyLines.OnGetNearbyLine;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.chengchebao.task.GetStations.OnGetStations;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseAsyncTask.BaseAsyncTaskListener;
import com.syrolia.ui.base.BaseFilterListAdapter;
import com.syrolia.ui.base.BaseFilterListAdapter.ListAdapterCallback;
import com.syrolia.ui.base.BaseFilterListAdapter.OnFilter;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.helper.LocationHelper.LocationChangeListener;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SignActivity extends BaseActivity {
	private EditText hideEdit, adv_content, adv_purpose;
	/**
	 * Each plain field has an adv_ twin in the advanced form; pick handlers, clear actions and
	 * dialogs usually write both, so switching forms shows the same values.
	 */
	private AutoCompleteTextView dst_station, busline, bustop,
			adv_dst_station, adv_busline, adv_bustop;
	/**
	 * Clear icons, all dispatched by the shared ClickEvent listener through identity checks on the
	 * clicked view.
	 */
	private ImageView dstClear, buslineClear, bustopClear, adv_dstClear,
			adv_buslineClear, adv_bustopClear, adv_purposeClear;
	/**
	 * place shows the text GetPlaceTask produces; tapping it forces a reverse-geocoded refresh.
	 */
	private TextView signBus, signTaxi, place;
	/**
	 * The two permission boxes are kept in step: clicking either toggles both, and each post reads
	 * its own form's box as 1 or 0.
	 */
	private CheckedTextView permission, adv_permission;
	private SeekBar adv_crowded;
	/**
	 * Rebuilt on every successful station lookup over the stations list and set on bustop,
	 * dst_station and their adv_ twins, so all four suggest the same stations.
	 */
	private ArrayAdapter<Station> stationAdapter;
	/**
	 * Backed by lines and shared by busline and adv_busline; its filter keeps only lines whose
	 * lowercased toString starts with the lowercased typed text.
	 */
	private BaseFilterListAdapter<Line> busAdapter;
	private ViewFlipper mViewFlipper;
	/**
	 * Stations of the current line, refilled in place by getStations; StationDialog and
	 * stationAdapter both read this same list object.
	 */
	private ArrayList<Station> stations = new ArrayList<Station>();
	/**
	 * Accumulates pages of nearby stations: cleared on each nearby click and extended by every
	 * page. NearbyDialog is given this list, so an addAll followed by notifyDataSetChanged shows
	 * the new page.
	 */
	private List<Station> nearbys = new ArrayList<Station>();
	private List<Line> lines = new ArrayList<Line>();
	/**
	 * Replaced by GetPossibleSign on each resume when a location is known; a failed lookup keeps
	 * the previous list.
	 */
	private List<Sign> possibleSign = new ArrayList<Sign>();
	private String locationDescription;
	private int currentPossibleSign = -1;
	/**
	 * Line name for which the focus and pick handlers last started a station lookup; comparing it
	 * with the current name avoids refetching the same line. Starts empty, and is updated even
	 * when the new name is empty.
	 */
	private String searchedLine = "";
	/**
	 * Short line name; empty means no line is chosen, which the simple form's dropdown buttons
	 * reject. Set by list picks, nearby picks, intent extras and every edit of either line field.
	 */
	private String currentLineSimpleName = "";
	/**
	 * Passed to GetStations and matched against each returned LineDetail's full name; after plain
	 * typing it holds the typed text rather than a full name.
	 */
	private String currentLineFullName = ""; // 当前候选站点所属线路的全称
	/**
	 * Last known location, read by the background tasks and the comparator. It is refreshed on
	 * resume, before each post and on a place tap, and each nearby lookup also sets it, possibly
	 * to null.
	 */
	private Location lastLocation;
	/**
	 * Read from the sign_type extra on each resume. On post, 0 logs event_wait and 1 logs
	 * event_geton; 1 also hides the stop views, and the value becomes the sign_status sent to the
	 * server.
	 */
	private int signType;
	/**
	 * Offset of the next nearby page: reset to 0 on each nearby click and advanced by the size of
	 * every page received. After a first page of 10 stations, the More request starts at 10.
	 */
	private int cursor;
	/**
	 * One instance per activity, filled by the simple post handler and then read by PostSign,
	 * which also stores the returned sign_id in it.
	 */
	private Sign sign;
	private SignAdvance signAdv;
	/**
	 * Taken once in onCreate; both post handlers update and save it, and the post tasks save it
	 * again with the new sign id.
	 */
	private Status status;
	/**
	 * Polls every 4000 ms for the line list. The first run that is not blocked by a line fetch
	 * already in progress cancels it and sets it to null.
	 */
	Timer timer;

	/**
	 * Wires both forms and starts the line-loading timer. initAdv runs before the timer is
	 * scheduled because the timer's first run starts at once and its UI update sets adv_busline's
	 * adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign);

		this.status = UserHelper.getCurrentStatus();
		timer = new Timer();
		signAdv = new SignAdvance();
		sign = new Sign();
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.signFlipper);
		((TextView) this.findViewById(R.id.NavigationTitle))
				.setText(this.getString(R.string.title_sign));
		((Button) this.findViewById(R.id.NavigationLeftButton))
				.setText(this.getString(R.string.btn_historyback));
		((Button) this.findViewById(R.id.NavigationLeftButton))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Nearby lookup for the simple form: paging restarts at offset 0 with an empty list, and a
		// null location ends the wait with a message instead of a query.
		this.findViewById(R.id.nearby).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						cursor = 0;
						nearbys.clear();
						waitDialog(null, "匹配附近的站点...");
						LocationHelper.getInstance().getLocation(
								new LocationChangeListener() {

									@Override
									public void onLocationChanged(
											Location location) {
										lastLocation = location;
										if (lastLocation == null) {
											closeWaitDialog();
											ToastHelper.showMessage("因未成功定位，暂时无法取得站点信息");
										} else {
											// The first page is requested from offset cursor,
											// which is 0 here; the dialog is built only after this
											// page arrives.
											new GetNearbyLines(lastLocation, 0, cursor, 0,
													new OnGetNearbyLine() {
														@Override
														public void onGetNearbyLineFinish(
																List<Station> nearbyList) {
															closeWaitDialog();
															nearbys.addAll(nearbyList);
															cursor += nearbyList
																	.size();
															final NearbyDialog dialog = new NearbyDialog(
																	SignActivity.this,
																	nearbys);
															dialog.setTitle("附近的站点");
															dialog.show();
															dialog.setOnListClickListener(new OnNearbyItemClick() {
																@Override
																public void onListItemClick(
																		NearbyDialog dialog,
																		Station item) {
																	// Fills both forms with the picked station's line
																	// and stop and empties the destination. Each setText
																	// on a line field fires its TextWatcher, which sets
																	// both current names to the formatted short text.
																	// The two assignments below therefore come after the
																	// setText calls, so getStations gets the real full
																	// name.
																	busline.setText(Utils.formatSimpleName(Utils
																			.toSimpleLineName(item
																					.getLine())));
																	bustop.setText(item
																			.getStation());
																	dst_station
																			.setText("");
																	adv_busline.setText(Utils.formatSimpleName(Utils
																			.toSimpleLineName(item
																					.getLine())));
																	adv_bustop
																			.setText(item
																					.getStation());
																	adv_dst_station
																			.setText("");
																	dst_station
																			.requestFocus(); // 重要，不加获取不到目的站点
																	SignActivity.this.currentLineSimpleName = Utils
																			.toSimpleLineName(item
																					.getLine());
																	SignActivity.this.currentLineFullName = item
																			.getLine();
																	getStations();
																}

																@Override
																public void onMoreClick() {
																	// Loads the next page from cursor while the footer
																	// progress view shows, then hides it, appends to
																	// nearbys and refreshes the dialog's adapter in
																	// place.
																	dialog.getmMoreView()
																			.findViewById(
																					R.id.pull_to_refresh_more_progress)
																			.setVisibility(
																					View.VISIBLE);
																	new GetNearbyLines(
																			lastLocation,
																			0,
																			cursor,
																			0,
																			new OnGetNearbyLine() {

																				@Override
																				public void onGetNearbyLineFinish(
																						List<Station> nearbyList) {
																					cursor += nearbyList
																							.size();
																					dialog.getmMoreView()
																							.findViewById(
																									R.id.pull_to_refresh_more_progress)
																							.setVisibility(
																									View.GONE);
																					nearbys.addAll(nearbyList);
																					dialog.getNearbyAdapter()
																							.notifyDataSetChanged();
																				}
																			})
																			.execute();
																}
															});
														}
													}).execute();
										}
									}
								}, false);
					}
				});
		// Stop picker: it needs a current line name, then waits for a fresh station lookup and
		// lists stations in a dialog when the task's listener runs.
		this.findViewById(R.id.sign_bus_stop_dropdown).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if ("".equals(SignActivity.this.currentLineSimpleName)) {
							ToastHelper.showMessage("请先输入线路名称");
						} else {
							waitDialog(null, "请稍候..");
							getStations(new BaseAsyncTaskListener() {
								@Override
								public void doOnPostExecuteCore() {
									closeWaitDialog();
									if (stations != null) {
										final StationDialog dialog = new StationDialog(
												SignActivity.this, stations);
										dialog.setTitle("请选择站点");
										dialog.show();
										dialog.setOnListClickListener(new OnListItemClick() {
											@Override
											public void onListItemClick(
													StationDialog dialog,
													Station item) {
												// Raising the threshold above any station name
												// length keeps setText from opening the suggestion
												// dropdown, since AutoCompleteTextView only filters
												// once the text reaches the threshold. It is lowered
												// back to 1 afterwards so typing suggests again.
												bustop.setThreshold(100);
												adv_bustop.setThreshold(100);
												bustop.setText(item
														.getStation());
												adv_bustop.setText(item
														.getStation());
												bustop.setThreshold(1);
												adv_bustop.setThreshold(1);
												dialog.dismiss();
											}
										});
									}
								}
							});
						}
					}
				});
		// Destination picker, following the same flow as the stop picker; on a pick, focus moves
		// to busline before the destination fields are filled with the threshold raised.
		this.findViewById(R.id.sign_dst_intro_dropdown).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if ("".equals(SignActivity.this.currentLineSimpleName)) {
							ToastHelper.showMessage("请先输入线路名称");
						} else {
							waitDialog(null, "请稍候..");
							getStations(new BaseAsyncTaskListener() {
								@Override
								public void doOnPostExecuteCore() {
									closeWaitDialog();
									if (stations != null) {
										final StationDialog dialog = new StationDialog(
												SignActivity.this, stations);
										dialog.setTitle("请选择站点");
										dialog.show();
										dialog.setOnListClickListener(new OnListItemClick() {
											@Override
											public void onListItemClick(
													StationDialog dialog,
													Station item) {
												busline.requestFocus();
												dst_station.setThreshold(100);
												adv_dst_station
														.setThreshold(100);
												dst_station.setText(item.getStation());
												adv_dst_station.setText(item.getStation());
												dst_station.setThreshold(1);
												adv_dst_station
														.setThreshold(1);
											}
										});
									}
								}
							});
						}
					}
				});

		// Simple post: refuses a blank line, then builds sign, updates and saves status, starts
		// the upload and moves to WaitingActivity without waiting for the upload's result.
		this.findViewById(R.id.sign_post).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (busline.getText().toString().trim().length() == 0) {
							ToastHelper.showError("请选择线路");
							return;
						}
						sign.setCity_id(UserHelper.getCityId());
						sign.setCategory(0);
						sign.setSign_status(signType);
						// Coordinates are added only for a real fix. A location whose provider is
						// the string "empty" counts as none, and then the sign carries no
						// coordinates or coordinate type.
						lastLocation = LocationHelper.getInstance()
								.getMostRecentLocation();
						if (lastLocation != null
								&& !"empty".equals(lastLocation.getProvider())) {
							sign.setLat_e6(Utils.toE6Int(lastLocation.getLatitude()));
							sign.setLon_e6(Utils.toE6Int(lastLocation.getLongitude()));
							sign.setLoc_type(LocationHelper.getInstance()
									.getCoordType());
						}
						sign.setLine(busline.getText().toString());
						sign.setDst_station(dst_station.getText().toString());
						sign.setCur_station(bustop.getText().toString());
						sign.setPermission(SignActivity.this.permission
								.isChecked() ? 1 : 0);
						// 友盟事件统计功能
						switch (signType) {
						case 0:
							UmengHelper.onEvent(SignActivity.this,
									"event_wait");
							break;
						case 1:
							UmengHelper.onEvent(SignActivity.this,
									"event_geton");
							break;
						}
						SignActivity.this.status
								.setCurrent_busline_fullname(SignActivity.this.currentLineFullName);
						// The last ride's stations and fare belong to its own line; the room looks the new one up.
						SignActivity.this.status.setCurrentLineDetail(null);

						// 更新状态
						SignActivity.this.status.setCurrent_busline(sign
								.getLine());
						SignActivity.this.status.setCurrent_dest(sign
								.getDst_station());
						SignActivity.this.status.setCurrent_stop(sign
								.getCur_station());
						SignActivity.this.status.setCurrent_status(sign
								.getSign_status());
						SignActivity.this.status.setUpdate_status_time(Utils
								.dateToString(new Date(),
										"yyyy-MM-dd HH:mm:ss"));
						SignActivity.this.status.setCurrent_category(sign
								.getCategory());
						SignActivity.this.status.setPermission(sign
								.getPermission());
						// Saved before the upload starts, so the stored status already holds the
						// new line and stops while PostSign runs; PostSign saves it again with the
						// sign id.
						UserHelper.saveCurrentStatus(SignActivity.this.status);

						// The task outlives finish(); when it completes, it still writes sign_id
						// into status and shows any error toast.
						new PostSign().execute();
						forward();
						finish();
					}
				});
		hideEdit = (EditText) this.findViewById(R.id.hideEdit);
		signBus = (TextView) this.findViewById(R.id.sign_bus);
		// Each view gets its own ClickEvent instance, but all instances share one dispatch based
		// on the clicked view's identity.
		signBus.setOnClickListener(new ClickEvent());
		signTaxi = (TextView) this.findViewById(R.id.sign_taxi);
		signTaxi.setOnClickListener(new ClickEvent());

		permission = (CheckedTextView) this
				.findViewById(R.id.sign_permission);
		permission.setOnClickListener(new ClickEvent());
		// Initial location for the timer task, which needs it to resolve a city when no city id is
		// stored.
		lastLocation = LocationHelper.getInstance().getMostRecentLocation();

		place = (TextView) this.findViewById(R.id.location_str);
		dst_station = (AutoCompleteTextView) this
				.findViewById(R.id.sign_dst_intro);
		busline = (AutoCompleteTextView) this
				.findViewById(R.id.sign_bus_line);

		bustop = (AutoCompleteTextView) this.findViewById(R.id.sign_bus_stop);
		dstClear = (ImageView) this.findViewById(R.id.sign_dst_intro_clear);
		buslineClear = (ImageView) this.findViewById(R.id.sign_bus_line_clear);
		bustopClear = (ImageView) this.findViewById(R.id.sign_bus_stop_clear);
		dstClear.setOnClickListener(new ClickEvent());
		buslineClear.setOnClickListener(new ClickEvent());
		bustopClear.setOnClickListener(new ClickEvent());
		place.setOnClickListener(new ClickEvent());

		// Rows reuse convertView when one is given and show the formatted short name with the
		// line's direction.
		busAdapter = new BaseFilterListAdapter<Line>(lines,
				new ListAdapterCallback<Line>() {
					@Override
					public View getView(List<Line> lineAfterFilter,
							int position, View convertView, ViewGroup parent) {
						final Line l = lineAfterFilter.get(position);
						final View view;
						if (convertView != null)
							view = convertView;
						else
							view = getLayoutInflater().inflate(
									R.layout.line_dropdown_item, null);
						((TextView) (view.findViewById(R.id.line_item_name)))
								.setText(Utils.formatSimpleName(l
										.getSimplename()));
						((TextView) (view.findViewById(R.id.line_item_desc)))
								.setText(l.getDirection());
						return view;
					}
				}, new OnFilter<Line>() {
					// Case-insensitive prefix match on Line.toString: typing "1" keeps lines whose
					// text starts with 1, such as 12 or 101, but not 21. A null constraint yields
					// an empty list.
					@Override
					public List<Line> onGetPrefix(List<Line> list,
							CharSequence constraint) {
						List<Line> lineAfterFilter = new ArrayList<Line>();
						if (constraint != null) {
							final String prefixString = constraint.toString()
									.toLowerCase();
							for (int i = 0; i < list.size(); i++) {
								final Line l = list.get(i);
								final String valueText = l.toString()
										.toLowerCase();
								if (valueText.startsWith(prefixString)) {
									lineAfterFilter.add(l);
								}
							}
						}
						return lineAfterFilter;
					}
				});
		// 线路的候选列表
		busline.setAdapter(busAdapter);
		busline.setDropDownHeight(Utils.dip2px(120));
		busline.setThreshold(1);
		bustop.setThreshold(1);
		// A list pick sets both names from the Line itself. AutoCompleteTextView replaces the text
		// before calling this listener, so these values overwrite what the TextWatcher just set.
		// Stations are cleared and refetched only when the short name differs from searchedLine.
		busline.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final Line l = (Line) parent.getItemAtPosition(position);
				SignActivity.this.currentLineSimpleName = l.getSimplename();
				SignActivity.this.currentLineFullName = l.getFullname();

				if (signType == 0) {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						emptyStation();
						getStations();
					}
				} else {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						emptyStation();
						getStations();
					}
				}
			}

		});
		// Every edit, whether typed or set in code, overwrites both current names with the raw
		// text. A full name from a list pick therefore lasts only until this field changes again.
		busline.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					SignActivity.this.currentLineSimpleName = s.toString();
					SignActivity.this.currentLineFullName = s.toString();
					AutoLog.d("################## currentLine:"
							+ SignActivity.this.currentLineSimpleName);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Fetches stations when the stop field gains focus and the line has changed since the last
		// lookup; an empty line name only resets searchedLine.
		bustop.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						if (!"".equals(SignActivity.this.searchedLine)) {
							getStations();
						}
					}
				}
			}
		});

		bustop.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		dst_station.setThreshold(1);
		// Same rule for the destination field, so whichever of the two fields gains focus first
		// starts the lookup.
		dst_station.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						if (!"".equals(SignActivity.this.searchedLine)) {
							getStations();
						}
					}
				}
			}
		});
		initAdv();

		// Runs on the Timer thread, first at once and then every 4 s. A tick does nothing while
		// LocalMemory reports a line fetch in progress. Otherwise it loads the lines, hands them
		// to the UI thread and stops the timer, even when the list is empty, as with no city id
		// and no location.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				List<Line> linelist = new ArrayList<Line>();
				if (!LocalMemory.getInstance().isGetLines()) {
					DataService ds = new DataService();
					// With no stored city (-1), the city is looked up from lastLocation's
					// coordinates and saved, along with its tel code, before any line is read.
					if (UserHelper.getCityId() == -1L
							&& lastLocation != null) {
						GeoService gs = new GeoService();
						final City city = gs.getCityId(
								Utils.toE6Int(lastLocation.getLatitude()),
								Utils.toE6Int(lastLocation.getLongitude()));
						if (city != null
								&& city.getCity_id() != -1L) {
							LocalMemory.getInstance().setCityId(
									city.getCity_id());
							final long formated_city_id;
							// A city with flag 1 keeps its id; any other id is passed through
							// Utils.formatCityId, and the resulting id is the one saved and used
							// for the line queries.
							if (city.getFlag() == 1) {
								formated_city_id = city.getCity_id();
							} else {
								formated_city_id = Utils.formatCityId(city
										.getCity_id());
							}
							UserHelper.putCurrentCityId(formated_city_id);
							UserHelper.putTelCode(city.getTel_code());

							// The remote list is fetched only when DataService reports that the
							// local copy needs syncing; otherwise the stored lines for the city
							// are read.
							if (ds.needSyncLine(formated_city_id)) {
								// Marks the fetch as in progress so other ticks skip; the finally
								// block clears the mark even when the request or parsing throws.
								LocalMemory.getInstance().setGetLines(true);
								JSONObject json = ds
										.getLinesFromRemote(formated_city_id);
								try {
									if (json.getBoolean("success")) {
										// The reply carries lines as one comma-separated string,
										// so "1,2,K3" becomes three Line objects. These are cached
										// in memory and stored locally, and the city's version is
										// updated.
										String[] linesArray = json.getString(
												"lines").split(",");
										List<Line> linesList = new ArrayList<Line>();
										for (int i = 0; i < linesArray.length; i++) {
											linesList.add(new Line(linesArray[i]));
										}
										LocalMemory.getInstance().setLines(
												linesList);
										ds.putLines(linesList,
												formated_city_id);
										gs.updateVersion(formated_city_id);
										linelist.addAll(linesList);
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									LocalMemory.getInstance().setGetLines(false);
								}
							} else {
								linelist = new ArrayList<Line>(ds.getLines(
										formated_city_id, null));
							}
						}
					} else {
						// With a known city, the in-memory list is used; when it is null or empty,
						// the local store is read instead and the result cached.
						linelist = LocalMemory.getInstance().getLines();
						if (linelist == null || linelist.size() == 0) {
							linelist = new ArrayList<Line>(ds.getLines(
									UserHelper.getCityId(), null));
							LocalMemory.getInstance().setLines(linelist);
						}
					}
					// lines is the backing list of busAdapter, which busline and adv_busline
					// share. Setting the adapter and threshold again makes both fields filter
					// against the new data. The list and the fields change on the UI thread.
					final List<Line> loaded = linelist;
					runOnUiThread(new Runnable() {
						public void run() {
							lines.addAll(loaded);
							busAdapter.notifyDataSetChanged();
							busline.setAdapter(busAdapter);
							adv_busline.setAdapter(busAdapter);
							busline.setThreshold(1);
							adv_busline.setThreshold(1);
						}
					});
					// Cancelling from inside the running task makes this run the last one; the
					// field is cleared too.
					timer.cancel();
					timer = null;

				}
			}
		}, 0, 4000);
	}

	/**
	 * Station lookup with no completion listener.
	 */
	private void getStations() {
		getStations(null);
	}

	/**
	 * Requests stations for currentLineFullName.
	 */
	private void getStations(BaseAsyncTaskListener listener) {
		// The callback matches each LineDetail against currentLineFullName as it stands when the
		// reply arrives, not when the request was made. Only a match with a non-empty station list
		// replaces stations and binds a new adapter to all four fields. A reply without such a
		// match leaves the previous stations, and a non-zero result clears them.
		final GetStations s = new GetStations(
				SignActivity.this.currentLineFullName, new OnGetStations() {
					@Override
					public void onGetStationsFinish(int result,
							List<LineDetail> lds) {
						if (result == 0) {// 成功时更新站点[当前站及终点站]的候选内容
							for (int i = 0; i < lds.size(); i++) {
								final LineDetail ld = lds.get(i);
								if (ld.getFullname().equals(
										SignActivity.this.currentLineFullName)) {
									final List<Station> stationList = ld.getStations();
									if (stationList != null && stationList.size() > 0) {
										stations.clear();
										stations.addAll(stationList);
										stationAdapter = new ArrayAdapter<Station>(
												SignActivity.this,
												android.R.layout.simple_dropdown_item_1line,
												stations);
										bustop.setAdapter(stationAdapter);
										dst_station
												.setAdapter(stationAdapter);
										adv_bustop
												.setAdapter(stationAdapter);
										adv_dst_station
												.setAdapter(stationAdapter);
									}
								}
							}
						} else {
							stations.clear();
						}
					}
				});
		// A listener, when given, is how the dropdown buttons learn that the lookup ended.
		if (listener != null)
			s.setListener(listener);
		s.execute();
	}

	/**
	 * Wires the advanced form. Its station handlers compare searchedLine with adv_busline's text
	 * rather than with currentLineSimpleName, and they show the dropdown directly when that line
	 * was already looked up.
	 */
	private void initAdv() {
		adv_dst_station = (AutoCompleteTextView) this
				.findViewById(R.id.sign_ad_dst_intro);
		adv_busline = (AutoCompleteTextView) this
				.findViewById(R.id.sign_ad_bus_line);
		adv_bustop = (AutoCompleteTextView) this
				.findViewById(R.id.sign_ad_bus_stop);
		adv_content = (EditText) this.findViewById(R.id.sign_ad_content);
		adv_purpose = (EditText) this.findViewById(R.id.sign_ad_purpose);
		adv_crowded = (SeekBar) this.findViewById(R.id.sign_ad_crowded);
		// Every change of the crowding bar is written straight into signAdv, so the posted value
		// is the bar's last position.
		adv_crowded
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						signAdv.setCrowded(progress);
					}

				});
		adv_permission = (CheckedTextView) this
				.findViewById(R.id.sign_ad_permission);
		adv_permission.setOnClickListener(new ClickEvent());
		adv_dstClear = (ImageView) this
				.findViewById(R.id.sign_ad_dst_intro_clear);
		adv_buslineClear = (ImageView) this
				.findViewById(R.id.sign_ad_bus_line_clear);
		adv_bustopClear = (ImageView) this
				.findViewById(R.id.sign_ad_bus_stop_clear);
		adv_purposeClear = (ImageView) this
				.findViewById(R.id.sign_ad_bus_purpose_clear);
		adv_dstClear.setOnClickListener(new ClickEvent());
		adv_buslineClear.setOnClickListener(new ClickEvent());
		adv_bustopClear.setOnClickListener(new ClickEvent());
		adv_purposeClear.setOnClickListener(new ClickEvent());
		// Shares busAdapter with busline, so both line fields filter the same list.
		adv_busline.setAdapter(busAdapter);
		adv_busline.setThreshold(1);
		adv_bustop.setThreshold(1);
		adv_busline.setDropDownHeight(Utils.dip2px(120));
		// Same pick rule as the simple line field, writing the same pair of current names.
		adv_busline.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Line l = (Line) parent.getItemAtPosition(position);
				SignActivity.this.currentLineSimpleName = l.getSimplename();
				SignActivity.this.currentLineFullName = l.getFullname();

				if (signType == 0) {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						emptyStation();
						getStations();
					}
				} else {
					if (!SignActivity.this.searchedLine
							.equals(SignActivity.this.currentLineSimpleName)) {
						SignActivity.this.searchedLine = SignActivity.this.currentLineSimpleName;
						emptyStation();
						getStations();
					}
				}
			}

		});
		// Same overwrite on every edit as busline's watcher; both fields write the one pair of
		// current names.
		adv_busline.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					SignActivity.this.currentLineSimpleName = s.toString();
					SignActivity.this.currentLineFullName = s.toString();
					AutoLog.d("################## currentLine:"
							+ SignActivity.this.currentLineSimpleName);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A tap opens the suggestions even before anything is typed.
		adv_bustop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				adv_bustop.showDropDown();
			}
		});
		adv_bustop.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		// On focus, an unchanged line shows the loaded stations at once. A changed, non-empty line
		// starts a lookup instead, and the dropdown then waits for typing or a later tap.
		adv_bustop.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!SignActivity.this.searchedLine
							.equals(adv_busline.getText().toString())) {
						SignActivity.this.searchedLine = adv_busline.getText()
								.toString();
						if (!"".equals(SignActivity.this.searchedLine)) {
							getStations();
						}
					} else {
						adv_bustop.showDropDown();
					}
				}
			}
		});
		adv_dst_station.setThreshold(1);
		// Tap version of the focus rule below.
		adv_dst_station.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!SignActivity.this.searchedLine
						.equals(adv_busline.getText().toString())) {
					SignActivity.this.searchedLine = adv_busline.getText()
							.toString();
					if (!"".equals(SignActivity.this.searchedLine)) {
						getStations();
					}
				} else {
					adv_dst_station.showDropDown();
				}
			}
		});
		adv_dst_station.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!SignActivity.this.searchedLine
							.equals(adv_busline.getText().toString())) {
						SignActivity.this.searchedLine = adv_busline.getText()
								.toString();
						if (!"".equals(SignActivity.this.searchedLine)) {
							getStations();
						}
					} else {
						adv_dst_station.showDropDown();
					}
				}
			}
		});
		// Nearby lookup for the advanced form; it resets and fills the same nearbys, cursor and
		// fields as the simple form's lookup.
		this.findViewById(R.id.adv_nearby).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						cursor = 0;
						nearbys.clear();
						waitDialog(null, "匹配附近的站点...");
						LocationHelper
								.getInstance()
								.getLocation(
										new LocationChangeListener() {

											@Override
											public void onLocationChanged(
													Location location) {
												lastLocation = location;
												if (lastLocation == null) {
													closeWaitDialog();
													ToastHelper.showMessage("因未成功定位，暂时无法取得站点信息");
												} else {
													new GetNearbyLines(lastLocation, 0,
															cursor, 0,
															new OnGetNearbyLine() {
																@Override
																public void onGetNearbyLineFinish(
																		List<Station> nearbyList) {
																	closeWaitDialog();
																	nearbys.addAll(nearbyList);
																	cursor += nearbyList
																			.size();
																	final NearbyDialog dialog = new NearbyDialog(
																			SignActivity.this,
																			nearbys);
																	dialog.setTitle("附近的站点");
																	dialog.show();
																	dialog.setOnListClickListener(new OnNearbyItemClick() {
																		@Override
																		public void onListItemClick(
																				NearbyDialog dialog,
																				Station item) {
																			// Same order as in the simple form: the names are
																			// assigned after the setText calls, so the
																			// TextWatcher's overwrite does not reach
																			// getStations.
																			busline.setText(Utils
																					.formatSimpleName(Utils
																							.toSimpleLineName(item
																									.getLine())));
																			bustop.setText(item
																					.getStation());
																			dst_station
																					.setText("");
																			adv_busline.setText(Utils
																					.formatSimpleName(Utils
																							.toSimpleLineName(item
																									.getLine())));
																			adv_bustop
																					.setText(item
																							.getStation());
																			adv_dst_station
																					.setText("");
																			dst_station
																					.requestFocus(); // 重要，不加获取不到目的站点
																			SignActivity.this.currentLineSimpleName = Utils
																					.toSimpleLineName(item
																							.getLine());
																			SignActivity.this.currentLineFullName = item
																					.getLine();
																			getStations();
																		}

																		@Override
																		public void onMoreClick() {
																			dialog.getmMoreView()
																					.findViewById(
																							R.id.pull_to_refresh_more_progress)
																					.setVisibility(
																							View.VISIBLE);
																			new GetNearbyLines(
																					lastLocation,
																					0,
																					cursor,
																					0,
																					new OnGetNearbyLine() {

																						@Override
																						public void onGetNearbyLineFinish(
																								List<Station> nearbyList) {
																							cursor += nearbyList
																									.size();
																							dialog.getmMoreView()
																									.findViewById(
																											R.id.pull_to_refresh_more_progress)
																									.setVisibility(
																											View.GONE);
																							nearbys.addAll(nearbyList);
																							dialog.getNearbyAdapter()
																									.notifyDataSetChanged();
																						}
																					})
																					.execute();
																		}
																	});
																}
															})
															.execute();
												}
											}
										}, false);
					}
				});
		// The check reads adv_busline's text, but the lookup itself uses currentLineFullName; a
		// pick fills both stop fields.
		this.findViewById(R.id.sign_adv_bus_stop_dropdown).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if ("".equals(adv_busline.getText().toString())) {
							ToastHelper.showMessage("请先输入线路名称");
						} else {
							waitDialog(null, "请稍候..");
							getStations(new BaseAsyncTaskListener() {
								@Override
								public void doOnPostExecuteCore() {
									closeWaitDialog();
									final StationDialog dialog = new StationDialog(
											SignActivity.this, stations);
									dialog.setTitle("请选择站点");
									dialog.show();
									dialog.setOnListClickListener(new OnListItemClick() {
										@Override
										public void onListItemClick(
												StationDialog dialog, Station item) {
											bustop.setText(item.getStation());
											adv_bustop.setText(item
													.getStation());
										}
									});
								}
							});
						}
					}
				});
		this.findViewById(R.id.sign_adv_dst_intro_dropdown)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if ("".equals(adv_busline.getText().toString())) {
							ToastHelper.showMessage("请先输入线路名称");
						} else {
							waitDialog(null, "请稍候..");
							getStations(new BaseAsyncTaskListener() {
								@Override
								public void doOnPostExecuteCore() {
									closeWaitDialog();
									final StationDialog dialog = new StationDialog(
											SignActivity.this, stations);
									dialog.setTitle("请选择站点");
									dialog.show();
									dialog.setOnListClickListener(new OnListItemClick() {
										@Override
										public void onListItemClick(
												StationDialog dialog,
												Station item) {
											dst_station.setText(item
													.getStation());
											adv_dst_station.setText(item
													.getStation());
										}
									});
								}
							});
						}
					}
				});
		// Advanced post: builds signAdv with content and purpose as well as the line and stops,
		// and posts even when the line field is empty. The coordinate type is set whether or not a
		// location was found.
		this.findViewById(R.id.sign_ad_post).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						signAdv.setCity_id(UserHelper.getCityId());
						signAdv.setCategory(0);
						signAdv.setSign_status(signType);
						lastLocation = LocationHelper.getInstance()
								.getMostRecentLocation();
						if (lastLocation != null
								&& !"empty".equals(lastLocation.getProvider())) {
							signAdv.setLat_e6(Utils.toE6Int(lastLocation.getLatitude()));
							signAdv.setLon_e6(Utils.toE6Int(lastLocation.getLongitude()));
						}
						signAdv.setLoc_type(LocationHelper.getInstance()
								.getCoordType());
						signAdv.setLine(adv_busline.getText().toString());
						signAdv.setDst_station(adv_dst_station.getText()
								.toString());
						signAdv.setCur_station(adv_bustop.getText().toString());
						signAdv.setPermission(SignActivity.this.adv_permission
								.isChecked() ? 1 : 0);
						signAdv.setContent(adv_content.getText().toString());
						signAdv.setPurpose(adv_purpose.getText().toString());
						// 友盟事件统计功能
						switch (signType) {
						case 0:
							UmengHelper.onEvent(SignActivity.this,
									"event_wait");
							break;
						case 1:
							UmengHelper.onEvent(SignActivity.this,
									"event_geton");
							break;
						}
						SignActivity.this.status
								.setCurrent_busline_fullname(SignActivity.this.currentLineFullName);
						// 更新状态
						SignActivity.this.status.setCurrent_busline(signAdv
								.getLine());
						SignActivity.this.status.setCurrent_dest(signAdv
								.getDst_station());
						SignActivity.this.status.setCurrent_stop(signAdv
								.getCur_station());
						SignActivity.this.status.setCurrent_status(signAdv
								.getSign_status());
						SignActivity.this.status.setCurrent_category(signAdv
								.getCategory());
						SignActivity.this.status.setPermission(signAdv
								.getPermission());
						SignActivity.this.status
								.setUpdate_status_time(Utils.dateToString(
										new Date(), "yyyy-MM-dd HH:mm:ss"));
						UserHelper.saveCurrentStatus(SignActivity.this.status);
						// As in the simple post, the upload continues after finish() and saves the
						// returned id into status.
						new PostSignAdv().execute();
						forward();
						finish();
					}
				});
	}

	/**
	 * Back, on its first press, returns from the flipper's second child to the first and is
	 * consumed. In debug mode, Menu and Search show location and geo debug info as a toast before
	 * normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)
				&& (mViewFlipper.getDisplayedChild() == 1)) {
			mViewFlipper.showPrevious();
			return true;
		} else {
			if (AutoLog.debugMode) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					ToastHelper.showLongMessage(LocationService.getInstance().getDebugInfo());
				} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					ToastHelper.showLongMessage(GeoService.getDebugInfo());
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Opens WaitingActivity with no extras; each caller finishes this activity right after.
	 */
	private void forward() {
		redirect(WaitingActivity.class, null);
	}

	/**
	 * Copies a sign's line, destination and purpose into both forms, and its current stop only
	 * when signType is 0, then shows the sign_yyy_hint text.
	 */
	private void fillSign(Sign s) {
		busline.setText(s.getLine());
		dst_station.setText(s.getDst_station());
		adv_busline.setText(s.getLine());
		adv_dst_station.setText(s.getDst_station());
		adv_purpose.setText(s.getPurpose());
		if (signType == 0) {
			bustop.setText(s.getCur_station());
			adv_bustop.setText(s.getCur_station());
		}
		((TextView) this.findViewById(R.id.sign_hint))
				.setText(this.getString(R.string.sign_yyy_hint));
	}

	/**
	 * getExtras() must not be null here, and a missing sign_type reads as 0. This runs on every
	 * return to the screen, so the extras are applied again each time.
	 */
	@Override
	protected void onResume() {
		// lastLocation is refreshed first, because the tasks below read it in the background.
		lastLocation = LocationHelper.getInstance().getMostRecentLocation();

		new GetPossibleSign().execute();
		// GetPlaceTask(false) asks GeoService for a description instead of making a
		// reverse-geocoding request.
		new GetPlaceTask(false).execute();
		Bundle bundle = getIntent().getExtras();
		signType = bundle.getInt("sign_type");
		// The views are only hidden here; a later resume with signType 0 does not show them again.
		if (signType == 1) {
			// 上车签到
			findViewById(R.id.sign_bus_stop_view).setVisibility(View.GONE);
			findViewById(R.id.sign_ad_bus_stop_view).setVisibility(View.GONE);
		}

		// 处理传过来的数据
		if (bundle.containsKey("sign_line")) {
			// Raised so that setting the passed line opens no dropdown, and lowered back to 1 after
			// it, as in the sign_site branch below.
			busline.setThreshold(100);
			adv_busline.setThreshold(100);
			final String line = bundle.getString("sign_line");
			// A full line name is shown in short form but kept whole in currentLineFullName; any
			// other text is used for both names. The names are assigned after setText for the same
			// reason as in the nearby pick.
			if (Utils.isFullLineName(line)) {
				busline.setText(Utils.formatSimpleName(Utils
						.toSimpleLineName(line)));
				adv_busline.setText(Utils.formatSimpleName(Utils
						.toSimpleLineName(line)));
				currentLineSimpleName = Utils.toSimpleLineName(line);
				currentLineFullName = line;
			} else {
				busline.setText(line);
				adv_busline.setText(line);
				currentLineSimpleName = line;
				currentLineFullName = line;
			}
			busline.setThreshold(1);
			adv_busline.setThreshold(1);
		}
		// The passed stop is set with the threshold raised, so no dropdown opens for it.
		if (bundle.containsKey("sign_site")) {
			bustop.setThreshold(100);
			adv_bustop.setThreshold(100);
			bustop.setText(bundle.getString("sign_site"));
			adv_bustop.setText(bundle.getString("sign_site"));
			adv_bustop.setThreshold(1);
			bustop.setThreshold(1);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clears the stop and destination in both forms; with threshold 1, empty text opens no
	 * dropdown.
	 */
	private void emptyStation() {
		bustop.setText("");
		dst_station.setText("");
		adv_bustop.setText("");
		adv_dst_station.setText("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ClickEvent implements OnClickListener {

		@Override
		public void onClick(View v) {
			// One listener serves the buttons, clear icons, permission boxes and place label,
			// chosen by comparing the clicked view with the fields; a view that matches none does
			// nothing.
			if (signBus == v) {
				// Both sign types show the bus fields and hide the taxi company field; any other
				// signType changes nothing.
				switch (signType) {
				case 0:
					findViewById(R.id.sign_bus_line).setVisibility(View.VISIBLE);
					findViewById(R.id.sign_bus_stop)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.sign_taxi_company).setVisibility(
							View.GONE);
					break;
				case 1:
					findViewById(R.id.sign_bus_line).setVisibility(View.VISIBLE);
					findViewById(R.id.sign_bus_stop)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.sign_taxi_company).setVisibility(
							View.GONE);
					break;
				}
			} else if (signTaxi == v) {
				// Both types hide the bus fields, but only type 1 shows the taxi company field.
				switch (signType) {
				case 0:
					findViewById(R.id.sign_bus_line)
							.setVisibility(View.GONE);
					findViewById(R.id.sign_bus_stop).setVisibility(View.GONE);
					break;
				case 1:
					findViewById(R.id.sign_bus_line)
							.setVisibility(View.GONE);
					findViewById(R.id.sign_bus_stop).setVisibility(View.GONE);
					findViewById(R.id.sign_taxi_company).setVisibility(
							View.VISIBLE);
					break;
				}
			} else if (dstClear == v) {
				dst_station.setText("");
			} else if (buslineClear == v) {
				// Clears the stations of both forms but only the simple line field; busline's
				// TextWatcher then sets both current names to empty.
				emptyStation();
				busline.setText("");
				bustop.setText("");
				dst_station.setText("");
			} else if (bustopClear == v) {
				bustop.setText("");
				bustop.showDropDown();
			} else if (permission == v) {
				// Toggling both keeps the two boxes equal, as long as they start equal.
				permission.toggle();
				adv_permission.toggle();
			} else if (adv_permission == v) {
				adv_permission.toggle();
				permission.toggle();
			} else if (adv_dstClear == v) {
				adv_dst_station.setText("");
			} else if (adv_buslineClear == v) {
				emptyStation();
				adv_busline.setText("");
				adv_bustop.setText("");
				adv_dst_station.setText("");
			} else if (adv_bustopClear == v) {
				adv_bustop.setText("");
				adv_bustop.showDropDown();
			} else if (adv_purposeClear == v) {
				adv_purpose.setText("");
			} else if (place == v) {
				// The latest location is taken before the forced lookup, which reads lastLocation in
				// the background.
				lastLocation = LocationHelper.getInstance().getMostRecentLocation();
				place.setText("重新获取当前位置...");
				new GetPlaceTask(true).execute();
			}
		}

	}

	/**
	 * 排序类
	 * 
	 */
	public class ComparatorDis implements Comparator<Station> {

		/**
		 * Orders stations by distance from lastLocation, which must not be null. It fills
		 * missing G coordinates from lat_e6/lon_e6, where a zero in either counts as missing. It
		 * also stores the computed distance on each station. It returns 1 when n1 is farther and
		 * -1 otherwise, including when the distances are equal.
		 */
		@Override
		public int compare(Station n1, Station n2) {
			SignActivity.this.lastLocation.getLatitude();
			if (n1.getG_lat_e6() == 0 || n1.getG_lon_e6() == 0) {
				n1.setG_lat_e6(n1.getLat_e6());
				n1.setG_lon_e6(n1.getLon_e6());
			}
			if (n2.getG_lat_e6() == 0 || n2.getG_lon_e6() == 0) {
				n2.setG_lat_e6(n2.getLat_e6());
				n2.setG_lon_e6(n2.getLon_e6());
			}
			// Uses Utils.toE6 of the current location against the station's G coordinates. With d1
			// = 300 and d2 = 500 it returns -1; with 500 and 300 it returns 1.
			int d1 = LocationHelper.distance(Utils.toE6(lastLocation.getLatitude()),
					Utils.toE6(lastLocation.getLongitude()), n1.getG_lat_e6(),
					n1.getG_lon_e6());
			n1.setDistance(d1);
			int d2 = LocationHelper.distance(Utils.toE6(lastLocation.getLatitude()),
					Utils.toE6(lastLocation.getLongitude()), n2.getG_lat_e6(),
					n2.getG_lon_e6());
			n2.setDistance(d2);
			if (d1 > d2) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 获取位置的任务
	 * 
	 */
	class GetPlaceTask extends BaseAsyncTask<Void, Void, Integer> {
		/**
		 * When true, the task reverse-geocodes lastLocation through GeoService.getPlaceString
		 * instead of asking for a stored description.
		 */
		private boolean isForceRefresh = false;

		public GetPlaceTask(boolean isForceRefresh) {
			this.isForceRefresh = isForceRefresh;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Without a forced refresh, GeoService describes lastLocation. A forced
			// refresh reverse-geocodes instead. The point is converted from device to map
			// coordinates, sent as "lat,lng" in degrees, and the "cloud_place" entry of the reply
			// is used.
			if (!isForceRefresh) {
				locationDescription = GeoService.getLocationDescription(lastLocation);
			} else {
				GeoService gs = new GeoService();
				Geocoding cond = new Geocoding();
				cond.setSensor(true);
				// This branch needs a non-null lastLocation.
				GeoPoint p = new GeoPoint(Utils.toE6Int(lastLocation.getLatitude()),
						Utils.toE6Int(lastLocation.getLongitude()));
				p = GeoHelper.fromRealCoordToMapCoord(p);
				cond.setLatlng(Utils.e6ToDouble(p.getLatitudeE6()) + ","
						+ Utils.e6ToDouble(p.getLongitudeE6()));
				Map<String, String> locationMap = gs.getPlaceString(cond);
				// A reply without cloud_place leaves locationDescription null, which shows the
				// fallback message.
				locationDescription = locationMap.get("cloud_place");
			}
			return 0;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// A null description from either branch shows the could-not-locate text instead.
			if (locationDescription != null)
				place.setText(locationDescription);
			else
				place.setText("无法获取您的位置");
		}
	}

	/**
	 * 获取可能的推荐签到的任务
	 * 
	 */
	public class GetPossibleSign extends BaseAsyncTask<Void, Integer, Integer> {

		/**
		 * Without a location nothing is queried; exceptions are printed and the previous
		 * possibleSign is kept. The result is always 0.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			DataService ds = new DataService();
			if (lastLocation != null) {
				try {
					possibleSign = ds.getPossibleSign(UserHelper.getCityId(),
							Utils.toE6Int(lastLocation.getLatitude()),
							Utils.toE6Int(lastLocation.getLongitude()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}

	/**
	 * 上发滴答签到的任务
	 * 
	 */
	public class PostSign extends BaseAsyncTask<Void, Integer, Integer> {

		/**
		 * Uploads sign and maps the outcome to 0 for success, 1 for a refusal carrying the
		 * server's error_message, and 2 for any exception, such as a network or JSON failure. On
		 * success, the returned sign_id is stored in sign and added to local history, and the
		 * score message is kept.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			DataService ds = new DataService();
			try {
				JSONObject json = ds.putsign(sign);
				if (json.getBoolean("success")) {
					ret = 0;
					final long sign_id = json.getLong("sign_id");
					sign.setSign_id(sign_id);
					// 写入历史记录
					ds.updateLocalHistory(sign);
					// 获取积分
					this.messageFromServer = UserHelper.addScore(json);
				} else {
					this.messageFromServer = json.getString("error_message");
					ret = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = 2;
			}
			return ret;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// The id is saved into status only on success: as the wait id for sign_status 0 or the
			// get-on id for 1. Failures show the server message or a network message. This runs
			// after finish() has been called.
			if (result == 0) {
				if (sign.getSign_status() == 0) {
					status.setWait_sign_id(sign.getSign_id());
				} else if (sign.getSign_status() == 1) {
					status.setGeton_sign_id(sign.getSign_id());
				}
				UserHelper.saveCurrentStatus(status);
			} else if (result == 1) {
				ToastHelper.showMessage(this.messageFromServer);
			} else {
				ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
			}
			super.onPostExecuteCore(result);
			closeWaitDialog();
		}
	}

	/**
	 * 上发滴答签到的任务
	 * 
	 */
	public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

		/**
		 * Same upload and outcome codes as PostSign, applied to signAdv.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			DataService ds = new DataService();
			try {
				JSONObject json = ds.putsign(signAdv);
				if (json.getBoolean("success")) {
					ret = 0;
					final long sign_id = json.getLong("sign_id");
					signAdv.setSign_id(sign_id);
					// 写入历史记录
					ds.updateLocalHistory(signAdv);
					// 获取积分
					this.messageFromServer = UserHelper.addScore(json);
				} else {
					this.messageFromServer = json.getString("error_message");
					ret = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = 2;
			}
			return ret;
		}

		@Override
		protected void onPostExecuteCore(Integer result) {
			// Same status update as PostSign, keyed on signAdv's sign_status.
			if (result == 0) {
				if (signAdv.getSign_status() == 0) {
					status.setWait_sign_id(signAdv.getSign_id());
				} else if (signAdv.getSign_status() == 1) {
					status.setGeton_sign_id(signAdv.getSign_id());
				}
				UserHelper.saveCurrentStatus(status);
			} else if (result == 1) {
				ToastHelper.showMessage(this.messageFromServer);
			} else {
				ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
			}
			super.onPostExecuteCore(result);
			closeWaitDialog();
		}
	}

}
