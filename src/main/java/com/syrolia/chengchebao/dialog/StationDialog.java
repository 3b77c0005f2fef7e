/*
 * Shows a list of stations in a title-less styled dialog, opens it scrolled to the row that
 * Tools.getNearestStationPos picks, and hands the tapped station to a registered OnListItemClick
 * after closing. The list-taking constructor builds the adapter, and onCreate binds it and fills
 * the title view from the text that setTitle stored. The title is read only in onCreate, which
 * runs when the dialog is first shown, so setTitle and setOnListClickListener belong before
 * show().
 */
package com.syrolia.chengchebao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.util.Tools;
import com.syrolia.ui.base.BaseListAdapter;

import java.util.List;

public class StationDialog extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Kept here instead of being passed to Dialog, because the layout has its own title view that
	 * onCreate fills.
	 */
	private String dialogTitle;
	private List<Station> stationItems;
	private BaseListAdapter<Station> stationAdapter;
		
	protected OnListItemClick mOnClickListener;

	public interface OnListItemClick {
		void onListItemClick(StationDialog dialog, Station item);
	}
	
	public StationDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public StationDialog(Context context, int theme) {
		super(context, theme);
	}

	public StationDialog(Context context) {
		super(context);
	}

	/**
	 * Only this constructor fills stationItems and stationAdapter.
	 */
	public StationDialog(Context context, List<Station> stationItems) {
		this(context,R.style.NotitleDialog);
		this.stationItems = stationItems;
		stationAdapter = new BaseListAdapter<Station>(this.stationItems, new BaseListAdapter.ListAdapterCallback(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row inflates a fresh spinner_item view, without reusing convertView, and
				// shows the station's name text.
				Station item = StationDialog.this.stationItems.get(position);
				View v = getLayoutInflater().inflate(R.layout.spinner_item, null);
				TextView tvText = (TextView)	v.findViewById(R.id.text1);
				tvText.setText(item.getStation());
				return v;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_list);
		ListView listView = (ListView) findViewById(R.id.dialog_list);
		listView.setAdapter(stationAdapter);
		// Uses the same list the adapter shows, so the returned position names a row of this list.
		int pos = Tools.getNearestStationPos(stationItems);
		listView.setSelection(pos);
		// This anonymous listener, not the dialog's own empty onItemClick, receives the taps.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismisses first, then reports the station at the tapped position from
				// stationItems, the list behind the adapter.
				dismiss();
				mOnClickListener.onListItemClick(StationDialog.this,stationItems.get(position));
			}
	
		});
		
		TextView tvTitle = (TextView)findViewById(R.id.dialog_title);
		tvTitle.setText(this.dialogTitle);
	}


	@Override
	public void setTitle(CharSequence title) {
		// Stores the text only, without calling Dialog's own setTitle; a null title throws here on
		// toString.
		this.dialogTitle = title.toString();
	}

	public void setOnListClickListener(OnListItemClick l) {
		this.mOnClickListener = l;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

}
