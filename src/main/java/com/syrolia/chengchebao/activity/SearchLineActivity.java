/*
 * Runs a bus-line search screen whose ViewFlipper holds three panels: child 0 has the input box
 * and the search history, child 1 lists candidate lines, and child 2 shows the stations of one
 * line. Picking an autocomplete suggestion calls search(). The search button and history rows call
 * getPossibleLine(). Both fill matchedLine, then either show panel 1 or, with a single match, call
 * getLineDetail(). getLineDetail() loads every direction into lineDetails and renders the one at
 * ldIndex through fillStations(). Successful searches also append a Search record to the shared
 * history list and store it through DataService.
 */
package com.syrolia.chengchebao.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Search;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.task.GetLinesTask;
import com.syrolia.chengchebao.task.GetSearchHistory;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.ui.base.BaseActivityGroup;
import com.syrolia.ui.base.BaseFilterListAdapter;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.helper.UmengHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.MarqueeTextView;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Calls redirect, waitDialog and closeWaitDialog, which it inherits from BaseActivityGroup; each
 * background task here reports back through a callback that closes the wait dialog.
 */
public class SearchLineActivity extends BaseActivityGroup {

    /**
     * Feeds the autocomplete box; it wraps the same list object as lines, so refilling lines in
     * place and notifying is enough to show new suggestions.
     */
    private BaseFilterListAdapter<Line> busAdapter;

    /**
     * Backs panel 1 and wraps matchedLine by reference, so matchedLine is cleared and refilled
     * rather than reassigned.
     */
    private BaseListAdapter<LineDetail> lineAdapter;

    private BaseListAdapter<Search> historyAdapter;

    /**
     * Holds every direction returned for the line shown on panel 2; ldIndex selects one, and
     * fillStations and the waiting button both read lineDetails.get(ldIndex), so the index must
     * stay inside the list.
     */
    private List<LineDetail> lineDetails = new ArrayList<LineDetail>();
    private int ldIndex = 0;
    /**
     * Read in onCreate to decide whether the waiting button appears, and refreshed in onResume.
     */
    private Status status;

    private Button waitingButton;

    private List<Line> lines = new ArrayList<Line>();
    /**
     * Candidate lines for panel 1; onBackPressed uses its size to choose which panel to return to.
     */
    private List<LineDetail> matchedLine;
    /**
     * Search records shown in the history list; both the loaded history and every new search are
     * appended to it.
     */
    private List<Search> history;
    private ListView lineListView;
    private ListView historyListView;
    /**
     * Choosing a suggestion sets these two names to different values from the Line; typed text and
     * history rows set both to the same string.
     */
    private String currentLineSimpleName = "";
    private String currentLineFullName = "";
    private LinearLayout searchView;
    private ScrollView searchResult;
    private AutoCompleteTextView busLine;
    private LinearLayout stationsView;
    private Button directionButton;
    private Button searchButton;
    private ViewFlipper mainViewFlipper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_line);
        searchView = (LinearLayout) findViewById(R.id.search_line_view);
        mainViewFlipper = (ViewFlipper) findViewById(R.id.searchLineFlipper);

        //按钮事件定义
        searchButton = (Button) findViewById(R.id.button_search);

        //历史搜索列表
        historyListView = (ListView) findViewById(R.id.history_list);

        ((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.title_search_line));
        ((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
        ((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        waitingButton = (Button) findViewById(R.id.waiting);

        status = UserHelper.getCurrentStatus();
        // The waiting button appears for any status other than 0 or 1, and stays hidden for those
        // two.
        int current_status = status.getCurrent_status();
        if (current_status != 0 && current_status != 1) {
            waitingButton.setVisibility(View.VISIBLE);
        } else {
            waitingButton.setVisibility(View.GONE);
        }
        waitingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes sign type 0 and the full name of the direction currently on screen, so it
                // relies on lineDetails holding at least one entry when pressed.
                Bundle bundle = new Bundle();
                bundle.putInt("sign_type", 0);
                bundle.putString("sign_line", lineDetails.get(ldIndex).getFullname());
                finish();
                redirect(SignActivity.class, bundle);
            }
        });

        //以下定义线路自动提示
        busAdapter = new BaseFilterListAdapter<Line>(lines, new BaseFilterListAdapter.ListAdapterCallback<Line>() {
            @Override
            public View getView(List<Line> lineAfterFilter, int position, View convertView, ViewGroup parent) {
                View view;
                Line l = lineAfterFilter.get(position);

                // Reuses the recycled row when the list offers one and inflates a new one only
                // when it does not.
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(R.layout.line_dropdown_item, null);
                }

                ((TextView) view.findViewById(R.id.line_item_name)).setText(Utils.formatSimpleName(l.getSimplename()));
                ((TextView) view.findViewById(R.id.line_item_desc)).setText(l.getDirection());

                return view;
            }
        }, new BaseFilterListAdapter.OnFilter<Line>() {
            @Override
            public List<Line> onGetPrefix(List<Line> list, CharSequence constraint) {
                // A null constraint yields an empty list; otherwise both sides are lowercased, so
                // typing "k1" matches a line whose text begins "K1".
                List<Line> lineAfterFilter = new ArrayList<Line>();
                if (constraint != null) {
                    String prefixString = constraint.toString().toLowerCase();
                    for (int i = 0; i < list.size(); i++) {
                        Line l = list.get(i);

                        // The match is made against the Line's toString text, not against a
                        // specific field.
                        String valueText = l.toString().toLowerCase();
                        /** 判断线路是否以 constraint开始, 是就记录到List<Line> 中*/
                        if (valueText.startsWith(prefixString)) {
                            lineAfterFilter.add(l);
                        }
                    }
                }
                return lineAfterFilter;
            }
        });

        busLine = (AutoCompleteTextView) findViewById(R.id.search_bus_line);
        busLine.setAdapter(busAdapter);

        //启动线程后台装载线路信息,用于自动提示
        GetLinesTask task = new GetLinesTask(this, new GetLinesTask.OnGetLine() {
            @Override
            public void onGetLineFinish(int result, List<Line> lineList) {
                lines.clear();
                lines.addAll(lineList);

                busAdapter.notifyDataSetChanged();
            }
        });
        task.execute();

        // Must exist before lineAdapter is built, because the adapter keeps this list reference.
        matchedLine = new ArrayList<LineDetail>();


        lineAdapter = new BaseListAdapter<LineDetail>(matchedLine, new BaseListAdapter.ListAdapterCallback() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(R.layout.line_item, null);
                }

                ((TextView) view.findViewById(R.id.line_item_name)).setText(Utils.formatSimpleName(matchedLine.get(position).getSimplename()));
                ((TextView) view.findViewById(R.id.line_item_desc)).setText(Utils.getDirectionFromFullLineName(matchedLine.get(position).getFullname()));

                return view;
            }
        });

        lineListView = (ListView) findViewById(R.id.search_possible_list);
        lineListView.setAdapter(lineAdapter);
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the wait dialog here; the callback in getLineDetail closes it on both
                // success and failure.
                waitDialog(null, getString(R.string.waiting_search));
                getLineDetail(matchedLine.get(position).getFullname());
            }
        });


        //搜索结果列表
        searchResult = (ScrollView) findViewById(R.id.search_line_result);
        stationsView = (LinearLayout) findViewById(R.id.line_staions);

        busLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard first so the panel that follows is not covered.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(busLine.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Line l = (Line) parent.getItemAtPosition(position);
                currentLineSimpleName = l.getSimplename();
                currentLineFullName = l.getFullname();
                search();
            }
        });

        busLine.setThreshold(1);    //从1个字符就开始搜索

        directionButton = (Button) findViewById(R.id.line_change_direction);
        directionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the directions and wraps to the first: with two directions
                // ldIndex goes 0, 1, 0; with three it goes 0, 1, 2, 0.
                if (ldIndex < lineDetails.size() - 1) {
                    ldIndex = ldIndex + 1;
                } else {
                    ldIndex = 0;
                }
                // Redraws panel 2 for the new direction.
                fillStations();
            }
        });

        searchButton.setOnClickListener(new ClickEvent());

        //设置历史记录查询
        history = new ArrayList<Search>();
        historyAdapter = new BaseListAdapter<Search>(history, new BaseListAdapter.ListAdapterCallback() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Looks rows up in history directly, the same list the adapter wraps.
                Search s = history.get(position);
                View view;
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(R.layout.line_history_item, null);
                }

                ((TextView) view.findViewById(R.id.line_item_name)).setText(Utils.formatSimpleName(s.getLine()));

                // Renders the stored time as relative text; it parses the time with the same
                // "yyyy-MM-dd HH:mm:ss" pattern that search() and getPossibleLine() use when
                // writing it.
                PrettyTime p = new PrettyTime();
                ((TextView) view.findViewById(R.id.search_date)).setText(p.format(Utils.stringToDate(s.getLast_update_time(), "yyyy-MM-dd HH:mm:ss")));

                return view;
            }
        });
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Search s = history.get(position);
                waitDialog(null, getString(R.string.waiting_search));
                // A Search keeps only one line string, so both names take it, and the search goes
                // through the keyword matcher rather than a direct station lookup.
                currentLineFullName = s.getLine();
                currentLineSimpleName = s.getLine();
                getPossibleLine(currentLineFullName);
            }
        });

        //获取线路搜索历史纪录
        GetSearchHistory getHistory = new GetSearchHistory(0, new GetSearchHistory.OnGetHistory() {
            @Override
            public void onGetHistoryFinish(int result, List<Search> searches) {
                // Only result 0 with a non-null list is used, and entries are appended to whatever
                // history already holds.
                if (result == 0) {
                    if (searches != null) {
                        history.addAll(searches);
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        getHistory.execute();
    }

    @Override
    protected void onResume() {
        // Refreshes the status before the base class resumes.
        status = UserHelper.getCurrentStatus();
        super.onResume();
    }

    /**
     * Looks up stations for currentLineFullName. On result 0 with a non-empty list it fills
     * matchedLine, records the simple name in history, and routes by count. One direction opens
     * panel 2 through getLineDetail; more open panel 1.
     */
    private void search() {
        waitDialog(null, getString(R.string.waiting_search));
        UmengHelper.onEvent(SearchLineActivity.this, "event_search_line");
        GetStations task = new GetStations(currentLineFullName, new GetStations.OnGetStations() {
            @Override
            public void onGetStationsFinish(int result, List<LineDetail> lds) {
                // The dialog is closed as soon as the callback starts, before any routing.
                closeWaitDialog();
                if (result == 0 && lds.size() > 0) {
                    matchedLine.clear();
                    matchedLine.addAll(lds);

                    lineAdapter.notifyDataSetChanged();

                    DataService ds = new DataService();
                    Search s = new Search();
                    s.setLine(currentLineSimpleName);
                    // Time text must keep this pattern, because the history rows parse it back
                    // with the same one.
                    s.setLast_update_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                    history.add(s);
                    // The type 0 here matches the 0 that onCreate passes to GetSearchHistory.
                    ds.putSearchHistory(s, 0);
                    historyAdapter.notifyDataSetChanged();

                    if (lds.size() == 0) {
                        closeWaitDialog();
                        ToastHelper.showMessage("暂时无法获取该线路信息");
                        mainViewFlipper.setDisplayedChild(0);
                    } else if (lds.size() == 1) {
                        getLineDetail(lds.get(0).getFullname());
                    } else {
                        closeWaitDialog();
                        mainViewFlipper.setDisplayedChild(1);
                    }
                    // Clears the input once results are in, so the next search starts empty.
                    busLine.setText("");
                } else {
                    closeWaitDialog();
                }
            }
        });
        task.execute();
    }

    /**
     * Fetches every direction for the given full name and opens panel 2 at the matching direction;
     * clearing lineDetails first means a failed fetch leaves it empty rather than stale.
     */
    private void getLineDetail(final String line) {
        GetStations task = new GetStations(line, new GetStations.OnGetStations() {
            @Override
            public void onGetStationsFinish(int result, List<LineDetail> lds) {
                lineDetails.clear();
                if (result == 0 && lds.size() > 0) {
                    lineDetails.addAll(lds);
                    // Opens at the direction asked for; the toggle reaches the others.
                    ldIndex = 0;
                    for (int i = 0; i < lds.size(); i++)
                        if (lds.get(i).getFullname().equals(line))
                            ldIndex = i;
                    fillStations();
                    closeWaitDialog();

                    // Panel 2 is the station view; onBackPressed leaves it for panel 1 or 0.
                    mainViewFlipper.setDisplayedChild(2);

                } else {
                    closeWaitDialog();
                    ToastHelper.showMessage("暂时无法获取该线路信息");

                }
            }
        });
        task.execute();
    }


    /**
     * 按关键字查找可能的线路，并记入搜索历史
     */
    private void getPossibleLine(final String key) {
        GetLinesTask lineTask = new GetLinesTask(this, key, new GetLinesTask.OnGetLine() {
            @Override
            public void onGetLineFinish(int result, List<Line> linelist) {
                closeWaitDialog();

                DataService ds = new DataService();
                Search s = new Search();
                s.setLine(key);
                s.setLast_update_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                history.add(s);
                ds.putSearchHistory(s, 0);
                historyAdapter.notifyDataSetChanged();

                // Builds LineDetail entries from Line objects with only the two names set; station
                // data comes later from getLineDetail.
                if (result == 0 && linelist.size() > 0) {
                    matchedLine.clear();
                    for (Line line : linelist) {
                        // A line is kept if its simple name, with or without the number filter
                        // applied, matches the key with a trailing "%" as the pattern.
                        if (Utils.strlike(Utils.filterNumber(line.getSimplename()), key + "%") || Utils.strlike(line.getSimplename(), key + "%")) {
                            LineDetail ld = new LineDetail();
                            ld.setFullname(line.getFullname());
                            ld.setSimplename(line.getSimplename());

                            matchedLine.add(ld);
                        }
                    }
                    lineAdapter.notifyDataSetChanged();

                    // Routes by match count the same way search() does: none returns to panel 0
                    // with a message, one goes straight to its stations, and several show panel 1.
                    if (matchedLine.size() == 0) {
                        closeWaitDialog();
                        ToastHelper.showMessage("暂时无法获取该线路信息");
                        mainViewFlipper.setDisplayedChild(0);
                    } else if (matchedLine.size() == 1) {
                        getLineDetail(matchedLine.get(0).getFullname());
                    } else {
                        closeWaitDialog();
                        mainViewFlipper.setDisplayedChild(1);
                    }
                    busLine.setText("");
                } else {
                    closeWaitDialog();
                }
            }
        });
        lineTask.execute();

    }

    /**
     * Rebuilds panel 2 from lineDetails[ldIndex]; removeAllViews comes first, so toggling
     * direction replaces the rows instead of appending to them.
     */
    private void fillStations() {
        stationsView.removeAllViews();
        stationsView.setVisibility(View.VISIBLE);
        LineDetail lineDetail = lineDetails.get(ldIndex);
        //带上线路
        ((TextView) findViewById(R.id.line_name)).setText(Utils.formatSimpleName(lineDetail.getSimplename()));
        ((TextView) findViewById(R.id.line_working_time)).setText(lineDetail.getWorking_time());
        ((TextView) findViewById(R.id.line_prices)).setText(lineDetail.getPrices());
        //线路方向
        ((MarqueeTextView) findViewById(R.id.line_direction)).setText(Utils.getDirectionFromFullLineName(lineDetail.getFullname()));

        List<Station> stationList = lineDetail.getStations();

        // Station numbers are 1-based and follow list order.
        int i = 1;
        for (final Station station : stationList) {
            View view = getLayoutInflater().inflate(R.layout.station, null);

            String stationName = station.getStation();
            // Adds the supplement in parentheses unless it is null, empty or the literal text
            // "null"; station "A" with supplement "North" shows as "A(North)".
            if (null != station.getSupplement() && !"".equals(station.getSupplement()) && !"null".equals(station.getSupplement()))
                stationName += "(" + station.getSupplement() + ")";

            ((TextView) view.findViewById(R.id.station_name)).setText(stationName);
            ((TextView) view.findViewById(R.id.station_no)).setText(String.valueOf(i++));

            stationsView.addView(view);

            //绑定事件，显示站点地图
            ImageView stationIcon = (ImageView) view.findViewById(R.id.station_icon);
            stationIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    ArrayList<Station> stations = new ArrayList<Station>();
                    stations.add(station);
                    bundle.putSerializable("STATION", stations);
                    bundle.putInt("map_type", 1);
                    redirect(MapShowActivity.class, bundle);
                }
            });

            //点击列表的时候处理
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    ArrayList<Station> stations = new ArrayList<Station>();
                    stations.add(station);
                    bundle.putSerializable("STATION", stations);
                    bundle.putInt("map_type", 1);
                    redirect(MapShowActivity.class, bundle);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // From the station panel, back returns to the candidate list only if there was more than
        // one candidate; otherwise it returns to the search panel. From panel 0 the activity
        // closes.
        if (mainViewFlipper.getDisplayedChild() == 2) {
            if (matchedLine.size() > 1) {
                mainViewFlipper.setDisplayedChild(1);
            } else {
                mainViewFlipper.setDisplayedChild(0);
            }
        } else if (mainViewFlipper.getDisplayedChild() == 1) {
            mainViewFlipper.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles only the search button; any other id falls through to default and does nothing.
     */
    class ClickEvent implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_search:
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(busLine.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Typed text serves as both names and as the keyword for getPossibleLine.
                    currentLineFullName = busLine.getText().toString();
                    currentLineSimpleName = busLine.getText().toString();

                    // Empty input shows a prompt instead of starting a search.
                    if (null != currentLineFullName && !"".equals(currentLineFullName)) {
                        getPossibleLine(currentLineFullName);
                    } else {
                        ToastHelper.showMessage("请输入线路名");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ArrayAdapter over its own list reference; it renders line_item rows with the raw simple name
     * and direction, and item ids equal positions.
     */
    public class LineAdapter extends ArrayAdapter<Line> {

        List<Line> lines;

        public LineAdapter(Context context, int resource, List<Line> lines) {
            super(context, resource, lines);
            this.lines = lines;
        }


        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Line getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so it changes when the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getLayoutInflater().inflate(R.layout.line_item, null);
            }

            Line l = lines.get(position);

            ((TextView) view.findViewById(R.id.line_item_name)).setText(l.getSimplename());
            ((TextView) view.findViewById(R.id.line_item_desc)).setText(l.getDirection());

            return view;
        }
    }

}
