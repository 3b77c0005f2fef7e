/*
 * Hosts four child activities inside one screen and shows one at a time, like tabs. Each child is
 * started once through the local activity manager under a fixed id, and its window decor view is
 * added to the frame container. Switching tabs hides the other cached views with GONE and moves
 * the highlight marker. Which marker is VISIBLE is the only record of the current tab, and the
 * click handler reads it back. The room child is started and shown in onCreate, and onDestroy
 * finishes every child that was started.
 */
package com.syrolia.chengchebao.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.util.AutoLog;

public class WaitingActivity extends ActivityGroup {
	/**
	 * Frame that stacks the decor views of the children; the tab code keeps at most one of them
	 * VISIBLE.
	 */
	FrameLayout container;
	TextView room, comment, line, evaluate;
	/**
	 * Cached decor views, null until their tab is first opened; the null test decides between
	 * adding a new view and just showing it again.
	 */
	View roomV, lineV, commentV, evaluateV;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutoLog.i("WaitingActivity:onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiting_group);
		container = (FrameLayout) findViewById(R.id.mainCards);
		room = (TextView) findViewById(R.id.waiting_monitor);
		comment = (TextView) findViewById(R.id.waiting_room);
		evaluate = (TextView) findViewById(R.id.evaluate);
		line = (TextView) findViewById(R.id.line);
		
		room.setOnClickListener(new ClickEvent());
		comment.setOnClickListener(new ClickEvent());
		evaluate.setOnClickListener(new ClickEvent());
		line.setOnClickListener(new ClickEvent());
		
		// Reuses a child already registered as "tab_room" if one exists, otherwise starts
		// RoomActivity under that id.
		if (roomV == null) {
			if (getLocalActivityManager().getActivity("tab_room")!=null)
				roomV = getLocalActivityManager().getActivity("tab_room").getWindow().getDecorView();
			else
				roomV = getLocalActivityManager()
					.startActivity("tab_room", new Intent(this, RoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
		}
		container.addView(roomV);
	}
	/**
	 * Shows the line tab: hides the three other cached views, moves the highlight to the line
	 * marker, then creates or re-shows lineV.
	 */
	public void showLine(){
		if (roomV != null)
			roomV.setVisibility(View.GONE);
		if (evaluateV != null)
			evaluateV.setVisibility(View.GONE);
		if (commentV != null)
			commentV.setVisibility(View.GONE);
		findViewById(R.id.waiting_comment_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.evaluate_highlight).setVisibility(View.INVISIBLE);
		findViewById(R.id.line_highlight).setVisibility(View.VISIBLE);
		findViewById(R.id.waiting_monitor_highlight).setVisibility(View.INVISIBLE);
			
		// Only the first call adds lineV to the container; later calls toggle its visibility,
		// since adding a view that already has a parent throws.
		if (lineV == null) {
			if (getLocalActivityManager().getActivity("tab_line")!=null)
				lineV = getLocalActivityManager().getActivity("tab_line").getWindow().getDecorView();
			else 
				lineV = getLocalActivityManager()
					.startActivity("tab_line", 
							new Intent(WaitingActivity.this, LineActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
			
			container.addView(lineV);
		} else {
			lineV.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each branch runs only when the tapped tab's highlight is INVISIBLE, so tapping the tab that
	 * is already active matches no branch and does nothing.
	 */
	class ClickEvent implements  View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Example: with the line tab active, tapping room hides lineV, makes only the monitor
			// highlight VISIBLE, then shows roomV, adding it first if it was never created.
			if (room == v && findViewById(R.id.waiting_monitor_highlight).getVisibility() == View.INVISIBLE) {
				if (commentV != null)
					commentV.setVisibility(View.GONE);
				if (lineV != null)
					lineV.setVisibility(View.GONE);
				if (evaluateV != null)
					evaluateV.setVisibility(View.GONE);
				findViewById(R.id.waiting_comment_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.line_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.evaluate_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.waiting_monitor_highlight).setVisibility(View.VISIBLE);
				if (roomV == null) {
					if (getLocalActivityManager().getActivity("tab_room")!=null)
						roomV = getLocalActivityManager().getActivity("tab_room").getWindow().getDecorView();
					else 
						roomV = getLocalActivityManager()
							.startActivity("tab_room", 
									new Intent(WaitingActivity.this, RoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					container.addView(roomV);
				} else {
					roomV.setVisibility(View.VISIBLE);
				}
			} else if (comment == v && findViewById(R.id.waiting_comment_highlight).getVisibility() == View.INVISIBLE) {
				if (roomV != null)
					roomV.setVisibility(View.GONE);
				if (lineV != null)
					lineV.setVisibility(View.GONE);
				if (evaluateV != null)
					evaluateV.setVisibility(View.GONE);
				// Only the comment and evaluate branches set this white background; the room and
				// line branches leave it as it is.
				findViewById(R.id.waiting_group).setBackgroundResource(R.color.white);
				findViewById(R.id.waiting_comment_highlight).setVisibility(View.VISIBLE);
				findViewById(R.id.line_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.evaluate_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.waiting_monitor_highlight).setVisibility(View.INVISIBLE);
				if (commentV == null) {
					if (getLocalActivityManager().getActivity("tab_comment2")!=null)
						commentV = getLocalActivityManager().getActivity("tab_comment2").getWindow().getDecorView();
					else
						commentV = getLocalActivityManager()
							.startActivity("tab_comment2", 
									new Intent(WaitingActivity.this, CommentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					container.addView(commentV);
				} else {
					commentV.setVisibility(View.VISIBLE);
				}
			} else if (line == v && findViewById(R.id.line_highlight).getVisibility() == View.INVISIBLE) {
				// The line branch hands off to showLine so that the same switching code can be
				// called from outside the click handler.
				showLine();
			} else if (evaluate == v && findViewById(R.id.evaluate_highlight).getVisibility() == View.INVISIBLE) {
				if (roomV != null)
					roomV.setVisibility(View.GONE);
				if (lineV != null)
					lineV.setVisibility(View.GONE);
				if (commentV != null)
					commentV.setVisibility(View.GONE);
				findViewById(R.id.waiting_group).setBackgroundResource(R.color.white);
				findViewById(R.id.waiting_comment_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.line_highlight).setVisibility(View.INVISIBLE);
				findViewById(R.id.evaluate_highlight).setVisibility(View.VISIBLE);
				findViewById(R.id.waiting_monitor_highlight).setVisibility(View.INVISIBLE);
				if (evaluateV == null) {
					if (getLocalActivityManager().getActivity("tab_evaluate")!=null)
						evaluateV = getLocalActivityManager().getActivity("tab_evaluate").getWindow().getDecorView();
					else
						evaluateV = getLocalActivityManager()
							.startActivity("tab_evaluate", 
									new Intent(WaitingActivity.this, EvaluationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					container.addView(evaluateV);
				} else {
					evaluateV.setVisibility(View.VISIBLE);
				}
			} 
		}
	}
	/**
	 * Finishes the children by the ids used to start them, and only those that exist, before the
	 * group itself is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (getLocalActivityManager().getActivity("tab_evaluate")!=null) {
			getLocalActivityManager().getActivity("tab_evaluate").finish();
		}
		if (getLocalActivityManager().getActivity("tab_comment2")!=null) {
			getLocalActivityManager().getActivity("tab_comment2").finish();
		}
		if (getLocalActivityManager().getActivity("tab_room")!=null) {
			getLocalActivityManager().getActivity("tab_room").finish();
		}
		if (getLocalActivityManager().getActivity("tab_line")!=null) {
			getLocalActivityManager().getActivity("tab_line").finish();
		}
		super.onDestroy();
	}
	
}
