/*
 * Shows the stations of one bus line and lets the user cycle through the directions returned for
 * it. onCreate picks the line from the "line_name" extra or from the user's current status, shows
 * a wait dialog and calls getLineDetail. getLineDetail fetches the line through a GetStations task
 * and fills lineDetails. fillStations then draws the entry at ldIndex. The direction button, the
 * waiting button and each station row all read the shared lineDetails and ldIndex; tapping a
 * station opens a map of that one station.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.ui.base.BaseActivityGroup;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

public class LineActivity extends BaseActivityGroup {
	
	private Status status;
	private Button waitingButton;
	private Button directionButton;
	private LinearLayout stationsView;
	private String currentStation;
	
	/**
	 * Filled only by the GetStations callback; it stays empty when the fetch fails or returns no
	 * details, and in that case fillStations is not called.
	 */
	private List<LineDetail> lineDetails=new ArrayList<LineDetail>();
	/**
	 * Position in lineDetails of the direction on screen; the direction toggle and the sign
	 * redirect both read it.
	 */
	private int ldIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line);
		((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.title_line));
		stationsView=(LinearLayout) this.findViewById(R.id.line_staions);
		status=UserHelper.getCurrentStatus();
		//根据传入参数决定查询哪条线路
		Bundle b = this.getIntent().getExtras();
		// A passed line name takes priority; without it, the line in the user's current status is
		// loaded instead.
		if (b!=null &&b.getString("line_name")!=null){
			String linename = b.getString("line_name");
			this.waitDialog(null, getString(R.string.line_loading));
			currentStation = b.getString("station_name");
			// Full names are shortened for the header, and fillStations later replaces the header
			// with the simple name of the fetched detail.
			if (Utils.isFullLineName(linename)){
				((TextView)findViewById(R.id.line_name)).setText(Utils.formatSimpleName(Utils.toSimpleLineName(linename)));
			} else {
				((TextView)findViewById(R.id.line_name)).setText(linename);
			}
			getLineDetail(linename);
		} else {
			this.waitDialog(null, getString(R.string.line_loading));
			((TextView)findViewById(R.id.line_name)).setText(status.getCurrent_busline());
			getLineDetail(status.getCurrent_busline_fullname());
		}

		waitingButton=(Button) findViewById(R.id.waiting);
		status=UserHelper.getCurrentStatus();
		// Status values 0 and 1 hide the waiting button; every other value shows it.
		switch (status.getCurrent_status()) {
		case 0:
		case 1:
			waitingButton.setVisibility(View.GONE);
			break;
		default:
			waitingButton.setVisibility(View.VISIBLE);
			break;
		}
		waitingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("sign_type", 0);
				// Hands the sign screen the full name of the direction currently shown, not the
				// one first requested.
				b.putString("sign_line",lineDetails.get(ldIndex).getFullname());
				LineActivity.this.finish();
				redirect(SignActivity.class, b);
			}
		});
		
		directionButton=(Button) this.findViewById(R.id.line_change_direction);
		directionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wraps round: with two directions, repeated taps give index 0, 1, 0, 1.
				if (ldIndex<lineDetails.size()-1){
					ldIndex = ldIndex + 1;
				} else {
					ldIndex = 0;
				}
				fillStations();
			}
		});
	}
	
	private void getLineDetail(final String fullname) {
		GetStations task = new GetStations(
				fullname, new GetStations.OnGetStations() {
					@Override
					public void onGetStationsFinish(int result,
							List<LineDetail> lds) {
						// Cleared first, so a new fetch replaces the old details rather than
						// appending to them.
						lineDetails.clear();
						// Success means result 0 and a non-empty list; any other outcome closes
						// the dialog, shows a toast and hides the station area. If no fullname
						// matches, ldIndex keeps its old value; if several match, the last one
						// wins.
						if (result==0&&lds.size()>0) {
							lineDetails.addAll(lds);
							// Opens at the direction asked for; the toggle reaches the others.
							for (int i = 0; i < lds.size(); i++)
								if (lds.get(i).getFullname().equals(fullname))
									ldIndex = i;
							fillStations();
							LineActivity.this.closeWaitDialog();
						} else {
							LineActivity.this.closeWaitDialog();
							ToastHelper.showMessage("暂时无法获取该线路信息");
							LineActivity.this
									.findViewById(R.id.line_staions_view)
									.setVisibility(View.GONE);
						}
					}
				});
				task.execute();
	}
	
	private void fillStations(){
		// Removes the previous direction's rows before rebuilding.
		stationsView.removeAllViews();
		stationsView.setVisibility(View.VISIBLE);
		final LineDetail lineDetail = lineDetails.get(ldIndex);
		((TextView)findViewById(R.id.line_name)).setText(Utils.formatSimpleName(lineDetail.getSimplename()));
		((TextView)findViewById(R.id.line_working_time)).setText(lineDetail.getWorking_time());
		((TextView)findViewById(R.id.line_prices)).setText(lineDetail.getPrices());
		((MarqueeTextView)findViewById(R.id.line_direction)).setText(Utils.getDirectionFromFullLineName(lineDetail.getFullname()));
		
		List<Station> stations=lineDetail.getStations();
		// Stops are numbered from 1 in list order.
		int no=1;
		for (final Station station : stations) {
			View view=getLayoutInflater().inflate(R.layout.station, null);
			String stationName=station.getStation();
			// A supplement that is null, empty or the literal text "null" is dropped; otherwise
			// station "A" with supplement "B" shows as "A(B)".
			if (station.getSupplement()!=null && !"".equals(station.getSupplement()) && !"null".equals(station.getSupplement())) {
				stationName+="("+station.getSupplement()+")";
			}
			
			((TextView)view.findViewById(R.id.station_name)).setText(stationName);
			((TextView)view.findViewById(R.id.station_no)).setText(no+"");
			no++;
			stationsView.addView(view);
			((ImageView)view.findViewById(R.id.station_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					ArrayList<Station> ss = new ArrayList<Station>();
					ss.add(station);
					b.putSerializable("STATION", ss);
					b.putInt("map_type", 1);
					redirect(MapShowActivity.class, b);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					ArrayList<Station> ss = new ArrayList<Station>();
					ss.add(station);
					b.putSerializable("STATION", ss);
					b.putInt("map_type", 1);
					redirect(MapShowActivity.class, b);
				}
			});
		}
	}

}
