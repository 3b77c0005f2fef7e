/*
 * Hosts three search screens (route, line and nearby) as embedded activities that share one
 * FrameLayout and are switched by tapping tab labels. Each screen is started once through the
 * LocalActivityManager under a fixed id; after that the running activity is looked up again and
 * its decor view is swapped into the container. The visibility of each tab's highlight view
 * records which tab is current. Both the click handler and the back-key handler read it, so those
 * views must be updated whenever the tab changes. onDestroy finishes any embedded activities that
 * were started.
 */
package com.syrolia.chengchebao.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.util.AutoLog;

public class SearchActivity extends ActivityGroup {
	/**
	 * Tab labels; ClickEvent tells them apart by comparing the clicked view with these fields.
	 */
	TextView route;

	TextView line;

	TextView nearby;

	/**
	 * Decor views of the embedded activities, null until that tab is first opened. The back-key
	 * handler dereferences them, so it checks for null first.
	 */
	View lineV;

	View nearbyV;

	View routeV;

	/**
	 * Holds the current tab's decor view; the other tabs' views are removed before one is added.
	 */
	FrameLayout container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutoLog.i("SearchActivity:onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_group);
		container = (FrameLayout) findViewById(R.id.mainCards);
		route = (TextView) findViewById(R.id.search_route);
		line = (TextView) findViewById(R.id.search_line);
		nearby = (TextView) findViewById(R.id.search_nearby);
		route.setOnClickListener(new ClickEvent());
		line.setOnClickListener(new ClickEvent());
		nearby.setOnClickListener(new ClickEvent());

		// Start initial activity
		if (routeV == null) {
			if (getLocalActivityManager().getActivity("tab_route") != null) {
				routeV = getLocalActivityManager().getActivity("tab_route")
						.getWindow().getDecorView();
			} else {
				// startActivity returns the embedded activity's Window, whose decor view is what
				// goes into the container.
				routeV = getLocalActivityManager()
						.startActivity(
								"tab_route",
								new Intent(SearchActivity.this,
										SearchRouteActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
			}
		}
		container.addView(routeV);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, so auto-repeat falls through to the default. Returning
		// true consumes the key, so a tab steps back inside itself instead of leaving the group.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {//add the processing to back key in activity group
			// Only the tab shown, the one whose highlight is visible, is stepped back.
			if(lineV != null && findViewById(R.id.search_line_highlight).getVisibility() == View.VISIBLE){
				ViewFlipper flipper = ((ViewFlipper) (lineV.findViewById(R.id.searchLineFlipper)));//get the searchLine's flipper to deal with the back key
				if(flipper.getDisplayedChild() > 0){
					flipper.showPrevious();
					return true;
				}
			}
			
			// On the route screen, child 1 goes back to child 0, and the switcher button is hidden
			// in favour of the search button. Child 2 goes back to child 1 only when the result
			// list has rows; otherwise it jumps straight to child 0.
			if(routeV != null && findViewById(R.id.search_route_highlight).getVisibility() == View.VISIBLE){
				ViewFlipper flipper = ((ViewFlipper) (routeV.findViewById(R.id.mainFlipper)));//get the searchRoute's flipper to deal with the back key
				RelativeLayout layout = (RelativeLayout) (routeV.findViewById(R.id.map_search_panel));
				if(flipper.getDisplayedChild() == 1){
					flipper.showPrevious();//上一个子View
					if(flipper.getDisplayedChild() == 0){
						(routeV.findViewById(R.id.button_switcher)).setVisibility(View.GONE);
						(routeV.findViewById(R.id.button_search)).setVisibility(View.VISIBLE);
					}
					return true;
				}else if(flipper.getDisplayedChild() == 2){
					// getChildCount counts the row views currently laid out in the ListView, not
					// the items in its adapter.
					if(((ListView) routeV.findViewById(R.id.route_list)).getChildCount() > 0){
						flipper.showPrevious();
						routeV.findViewById(R.id.button_switcher)//list->map
						.setBackgroundResource(R.drawable.button_maplist_list);
					}else{
						flipper.setDisplayedChild(0);
						(routeV.findViewById(R.id.button_switcher)).setVisibility(View.GONE);
						(routeV.findViewById(R.id.button_search)).setVisibility(View.VISIBLE);
					}
					return true;
				}
			}
		}
		
		// Keys not consumed above, including back on a tab already at its first child, get the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Finishes each embedded activity the manager still knows of before the group itself is
		// destroyed.
		if (getLocalActivityManager().getActivity("tab_nearby") != null) {
			getLocalActivityManager().getActivity("tab_nearby").finish();
		}
		if (getLocalActivityManager().getActivity("tab_route") != null) {
			getLocalActivityManager().getActivity("tab_route").finish();
		}
		if (getLocalActivityManager().getActivity("tab_line") != null) {
			getLocalActivityManager().getActivity("tab_line").finish();
		}
		super.onDestroy();
	}

	/**
	 * Each branch acts only when its tab's highlight is exactly INVISIBLE, so tapping the current
	 * tab does nothing. Otherwise it removes the other two views, moves the highlight, then reuses
	 * or starts the tab's activity and adds its view.
	 */
	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (line == v) {
				if (findViewById(R.id.search_line_highlight).getVisibility() == View.INVISIBLE) {
					container.removeView(routeV);
					container.removeView(nearbyV);
					findViewById(R.id.search_route_highlight).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.search_nearby_highlight).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.search_line_highlight).setVisibility(
							View.VISIBLE);
					if (getLocalActivityManager().getActivity("tab_line") != null) {
						lineV = getLocalActivityManager()
								.getActivity("tab_line").getWindow().getDecorView();
					} else {
						lineV = getLocalActivityManager()
								.startActivity(
										"tab_line",
										new Intent(SearchActivity.this,
												SearchLineActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
					}
					container.addView(lineV);
				}
			} else if (route == v) {
				if (findViewById(R.id.search_route_highlight).getVisibility() == View.INVISIBLE) {
					container.removeView(lineV);
					container.removeView(nearbyV);
					findViewById(R.id.search_route_highlight).setVisibility(
							View.VISIBLE);
					findViewById(R.id.search_nearby_highlight).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.search_line_highlight).setVisibility(
							View.INVISIBLE);
					if (getLocalActivityManager().getActivity("tab_route") != null) {
						routeV = getLocalActivityManager()
								.getActivity("tab_route").getWindow().getDecorView();
					} else {
						routeV = getLocalActivityManager()
								.startActivity(
										"tab_route",
										new Intent(SearchActivity.this,
												SearchRouteActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
					}
					container.addView(routeV);
				}
			} else if (nearby == v) {
				if (findViewById(R.id.search_nearby_highlight).getVisibility() == View.INVISIBLE) {
					container.removeView(lineV);
					container.removeView(routeV);
					findViewById(R.id.search_route_highlight).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.search_line_highlight).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.search_nearby_highlight).setVisibility(
							View.VISIBLE);
					// The same reuse-or-start rule as the other tabs applies, under the id
					// tab_nearby.
					if (getLocalActivityManager().getActivity("tab_nearby") != null)
						nearbyV = getLocalActivityManager()
								.getActivity("tab_nearby").getWindow()
								.getDecorView();
					else
						nearbyV = getLocalActivityManager()
								.startActivity(
										"tab_nearby",
										new Intent(SearchActivity.this,
												SearchNearbyActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
					container.addView(nearbyV);
				}
			}
		}
	}
}
