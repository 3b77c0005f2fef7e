/*
 * Robolectric tests that drive the bus app's search screens the way a user would. Each test goes
 * through openTab from the logo screen to one tab of SearchActivity, acts on that tab's views,
 * then polls with Host.waitFor until the background results have landed. setUp places the device
 * near the data set's ordinary lines, and nearby tests that need the ring line move it before
 * opening the tab. awaitPage, awaitRows and awaitStations wait on the flipper page, the list's row
 * count or the station layout. stations and nearbyStations read the shown rows back while
 * asserting their numbering and distance order.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.syrolia.chengchebao.activity.LineActivity;
import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.SearchActivity;
import com.syrolia.chengchebao.activity.SearchLineActivity;
import com.syrolia.chengchebao.activity.SearchNearbyActivity;
import com.syrolia.chengchebao.activity.SignActivity;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.ui.util.Utils;

/**
 * Line search, a line's stations, nearby stations. The data set's 1000路(环线) runs one way
 * only, with 51 stations in a row (more than one page of nearby rows) far from the other lines.
 */
@RunWith(RobolectricTestRunner.class)
public class LineSearchTest {
	/**
	 * The device's position near the ring line. aRefreshAfterALastPageOffersMoreAgain adds 37 ×
	 * 0.0004 of longitude to this to stand beside 环路37号.
	 */
	private static final double RING_LAT = 31.3, RING_LON = 121.4;

	@Before
	public void setUp() {
		Host.prepare();
		// Every test starts here, where the nearest station is 碧波路高斯路. Tests that need the ring
		// line must move the device before the nearby tab first locates.
		Host.locate(31.212984, 121.593595);
	}

	@Test
	public void typedLineShowsItsStationsInTravelOrder() {
		SearchLineActivity tab = (SearchLineActivity) openTab(R.id.search_line, "tab_line");
		final AutoCompleteTextView input = (AutoCompleteTextView) tab.findViewById(R.id.search_bus_line);
		// Suggestions fill the autocomplete's adapter in the background, so the wait expects
		// exactly two of them: 610路 in each direction, with 下行 at row 1.
		input.setText("61");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return input.getAdapter().getCount() == 2;
			}
		});
		View suggestion = input.getAdapter().getView(1, null, null);
		assertEquals("610路", text(suggestion, R.id.line_item_name));
		assertEquals("下行", text(suggestion, R.id.line_item_desc));
		input.showDropDown();
		// The dropdown's ListView is only reachable through the private mPopup field. Clicking row
		// 1 there runs the same item-click path a tap on the suggestion would.
		ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).getListView();
		dropDown.performItemClick(dropDown.getAdapter().getView(1, null, dropDown), 1, 1);
		ListView lines = (ListView) tab.findViewById(R.id.search_possible_list);
		// Page 1 of searchLineFlipper lists the matching lines and page 2 shows one line's details
		// and stations. Picking a suggestion runs the search and lands on page 1.
		awaitPage(tab, 1);
		assertEquals(2, lines.getAdapter().getCount());
		assertEquals("下行", text(lines.getAdapter().getView(1, null, lines), R.id.line_item_desc));
		lines.performItemClick(null, 1, 1);
		awaitPage(tab, 2);
		assertEquals("610路", text(tab, R.id.line_name));
		assertEquals("6:15-21:30", text(tab, R.id.line_working_time));
		assertEquals("2元(空调车)", text(tab, R.id.line_prices));
		assertEquals("下行", text(tab, R.id.line_direction));
		assertEquals(Arrays.asList("龙阳路地铁站", "张江高科站", "碧波路高斯路", "金科路晨晖路", "广兰路站", "唐镇站"), stations(tab));
		// Changing direction must give exactly the reverse of the six 下行 stations, renumbered from
		// 1.
		tab.findViewById(R.id.line_change_direction).performClick();
		assertEquals("上行", text(tab, R.id.line_direction));
		assertEquals(Arrays.asList("唐镇站", "广兰路站", "金科路晨晖路", "碧波路高斯路", "张江高科站", "龙阳路地铁站"), stations(tab));
	}

	@Test
	public void historyRowSearchesAgain() {
		SearchLineActivity tab = (SearchLineActivity) openTab(R.id.search_line, "tab_line");
		// The search records 92路 in the history. A second SearchActivity opened afterwards must
		// list it as its only history row, so the history outlives the first screen.
		search(tab, "92");
		awaitPage(tab, 1);
		assertEquals(2, ((ListView) tab.findViewById(R.id.search_possible_list)).getAdapter().getCount());

		Activity later = lineTabOf(Host.open(SearchActivity.class, new Intent(Host.app(), SearchActivity.class)));
		final ListView history = (ListView) later.findViewById(R.id.history_list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() == 1;
			}
		});
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("92路", text(row, R.id.line_item_name));
		// The date depends on the clock, so only that it is filled is checked.
		assertTrue(text(row, R.id.search_date).length() > 0);
		// Clicking the history row repeats the search: the new screen lands on page 1 with both
		// 92路 directions.
		history.performItemClick(row, 0, 0);
		awaitPage(later, 1);
		ListAdapter found = ((ListView) later.findViewById(R.id.search_possible_list)).getAdapter();
		assertEquals(2, found.getCount());
		assertEquals("92路", text(found.getView(0, null, null), R.id.line_item_name));
	}

	@Test
	public void noLineMatchesShowsAMessageAndOneLineOpensAtOnce() {
		SearchLineActivity tab = (SearchLineActivity) openTab(R.id.search_line, "tab_line");
		search(tab, "999");
		Host.waitToast("暂时无法获取该线路信息！");
		// With no match, the toast is shown and the flipper stays on the input page, 0.
		assertEquals(0, ((ViewFlipper) tab.findViewById(R.id.searchLineFlipper)).getDisplayedChild());

		// after another line's second direction
		search(tab, "92");
		awaitPage(tab, 1);
		((ListView) tab.findViewById(R.id.search_possible_list)).performItemClick(null, 0, 0);
		awaitPage(tab, 2);
		// The line screen is left while 92路's second direction is shown. The next line must still
		// open with its own single direction.
		tab.findViewById(R.id.line_change_direction).performClick();
		tab.onBackPressed();
		tab.onBackPressed();
		search(tab, "1000");
		// A search matching only one line skips the list and goes straight to page 2. The 环线
		// direction and all 51 stations prove the direction switched on 92路 was not carried over.
		awaitPage(tab, 2);
		assertEquals("1000路", text(tab, R.id.line_name));
		assertEquals("环线", text(tab, R.id.line_direction));
		assertEquals(51, stations(tab).size());
	}

	@Test
	public void backStepsBackInTheTabShownOnly() {
		Activity line = openTab(R.id.search_line, "tab_line");
		SearchActivity search = (SearchActivity) line.getParent();
		search.findViewById(R.id.search_route).performClick();
		Activity route = search.getLocalActivityManager().getActivity("tab_route");
		ViewFlipper routePages = (ViewFlipper) route.findViewById(R.id.mainFlipper);
		route.findViewById(R.id.imagebtn_roadsearch_startoption).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the start-point menu is 地图上的点, which turns the route tab's flipper to page 2.
		shadowOf(menu.getListView()).performItemClick(1); // 地图上的点
		assertEquals(2, routePages.getDisplayedChild());
		search.findViewById(R.id.search_line).performClick();
		// Back goes to the parent SearchActivity while the line tab is shown. Since that tab is
		// still on page 0, the route tab's page 2 must be left alone.
		back(search);
		assertEquals(2, routePages.getDisplayedChild());

		search(line, "92");
		awaitPage(line, 1);
		search.findViewById(R.id.search_route).performClick();
		// With the route tab shown, back turns only the route flipper back to 0. The line tab,
		// although not shown, keeps its page 1.
		back(search);
		assertEquals(0, routePages.getDisplayedChild());
		assertEquals(1, ((ViewFlipper) line.findViewById(R.id.searchLineFlipper)).getDisplayedChild());
	}

	@Test
	public void nearbyListIsSortedByDistanceAndASecondPageFollows() {
		Host.locate(RING_LAT, RING_LON);
		SearchNearbyActivity tab = (SearchNearbyActivity) openTab(R.id.search_nearby, "tab_nearby");
		final ListView list = (ListView) tab.findViewById(R.id.nearby_list);
		// The ring's 51 stations fill the first page with 50 rows, and one footer offers the rest.
		awaitRows(list, 50);
		List<String> rows = nearbyStations(list);
		assertEquals("环路1号", rows.get(0));
		assertEquals(1, list.getFooterViewsCount());

		// The list's adapter wraps the rows with the footer, so position 50, right after the 50
		// rows, is the "more" footer.
		View more = list.getAdapter().getView(50, null, list);
		more.performClick();
		// The second click lands while the first page request runs. Exactly 51 distinct names
		// below show that the second page was added only once.
		more.performClick(); // again while the page loads
		Host.settle();
		rows = nearbyStations(list);
		assertEquals(51, rows.size());
		assertEquals(51, new HashSet<String>(rows).size());
		assertEquals("环路51号", rows.get(50));
		// Once the last station is in, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());

		// Refresh locates again: the device has moved to the data set's lines.
		tab.findViewById(R.id.NavigationRightButton).performClick();
		// The new fix is given after the refresh click, so the refresh sees the move. The ordinary
		// lines give 20 rows, fewer than a page, headed by 碧波路高斯路.
		Host.locate(31.212984, 121.593595);
		awaitRows(list, 20);
		assertEquals("碧波路高斯路", nearbyStations(list).get(0));
	}

	@Test
	public void aNetworkFixOnACdmaPhoneRefreshesTheList() {
		Host.locate(RING_LAT, RING_LON);
		SearchNearbyActivity tab = (SearchNearbyActivity) openTab(R.id.search_nearby, "tab_nearby");
		ListView list = (ListView) tab.findViewById(R.id.nearby_list);
		awaitRows(list, 50);
		// The phone reports a CDMA cell before the refresh starts, so the refresh runs on a CDMA
		// phone.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
		tab.findViewById(R.id.NavigationRightButton).performClick();
		// The network fix carries the current moment in both wall-clock time and elapsed-realtime
		// nanoseconds.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.212984);
		fix.setLongitude(121.593595);
		fix.setAccuracy(100);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the LocationManager's registered listeners, so the
		// refresh can only learn the new place from this network fix.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		awaitRows(list, 20);
		assertEquals("碧波路高斯路", nearbyStations(list).get(0));
	}

	@Test
	public void aRefreshAfterALastPageOffersMoreAgain() {
		SearchNearbyActivity tab = (SearchNearbyActivity) openTab(R.id.search_nearby, "tab_nearby");
		ListView list = (ListView) tab.findViewById(R.id.nearby_list);
		awaitRows(list, 20);
		// The first place gives 20 rows, one page, so there is no footer.
		assertEquals(0, list.getFooterViewsCount());

		tab.findViewById(R.id.NavigationRightButton).performClick();
		// At 环路37号 the ring's stations run 36 steps back to 环路1号 and 14 ahead to 环路51号.
		Host.locate(RING_LAT, RING_LON + 37 * 0.0004); // 环路37号
		awaitRows(list, 50);
		// The footer must come back after a refresh, even though the previous list had reached its
		// last page.
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(50, null, list).performClick();
		awaitRows(list, 51);
		// 环路1号 is 36 steps away, farther than any other ring station. It can only arrive with the
		// second page.
		assertTrue(nearbyStations(list).contains("环路1号"));
	}

	@Test
	public void nearbyRowOpensItsLineAndDirectionAndOffersWaiting() {
		SearchNearbyActivity tab = (SearchNearbyActivity) openTab(R.id.search_nearby, "tab_nearby");
		ListView list = (ListView) tab.findViewById(R.id.nearby_list);
		awaitRows(list, 20);
		int i = 0;
		View row;
		// The nearest station's 下行 row: the line's first direction is 上行.
		while (!"碧波路高斯路".equals(text(row = list.getAdapter().getView(i, null, list), R.id.station)) || !"下行".equals(text(row, R.id.direction)))
			i++;
		// This row's line name is checked against the opened screen and the waiting extra.
		String line = text(row, R.id.line);
		list.performItemClick(row, i, i);
		// The row click starts LineActivity, and Host.follow picks up that started activity.
		LineActivity shown = Host.follow(LineActivity.class);
		awaitStations(shown);
		assertEquals(line, text(shown, R.id.line_name));
		assertEquals("下行", text(shown, R.id.line_direction));
		assertTrue(stations(shown).contains("碧波路高斯路"));
		shown.findViewById(R.id.waiting).performClick();
		Intent sign = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
		// The waiting button starts SignActivity with sign_type 0, and sign_line is the line name
		// with the direction in brackets, e.g. "610路(下行)".
		assertEquals(0, sign.getIntExtra("sign_type", -1));
		assertEquals(line + "(下行)", sign.getStringExtra("sign_line"));

		// Without extras (the waiting screen's line tab) it shows the ride's line, and no waiting.
		Status status = new Status();
		// Status 0, stamped now in the yyyy-MM-dd HH:mm:ss form, with a full line name that
		// carries the direction. A LineActivity opened without extras must show this line in 下行
		// and hide the waiting button.
		status.setCurrent_status(0);
		status.setUpdate_status_time(Utils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
		status.setCurrent_busline("81路");
		status.setCurrent_busline_fullname("81路(下行)");
		UserHelper.saveCurrentStatus(status);
		LineActivity ride = Host.open(LineActivity.class, new Intent(Host.app(), LineActivity.class));
		awaitStations(ride);
		assertEquals("下行", text(ride, R.id.line_direction));
		// 陆家嘴站 heads 81路's 下行 direction in the data set.
		assertEquals("陆家嘴站", stations(ride).get(0));
		assertEquals(View.GONE, ride.findViewById(R.id.waiting).getVisibility());
	}

	/** From the app's start, the main page's search button, then one tab of the search screen. */
	private Activity openTab(int tabButton, String tabId) {
		Host.open(LogoActivity.class, null);
		MainTabActivity main = Host.follow(MainTabActivity.class);
		// Pending work is settled before the search button is clicked.
		Host.settle();
		main.findViewById(R.id.search).performClick();
		SearchActivity search = Host.follow(SearchActivity.class);
		search.findViewById(tabButton).performClick();
		// The tab's activity is looked up by the id SearchActivity gives it, once its button has
		// been clicked.
		Activity tab = search.getLocalActivityManager().getActivity(tabId);
		Host.settle();
		return tab;
	}

	/**
	 * Selects the line tab of a search screen that is already open, settles pending work and
	 * returns that tab's activity.
	 */
	private Activity lineTabOf(SearchActivity search) {
		search.findViewById(R.id.search_line).performClick();
		Host.settle();
		return search.getLocalActivityManager().getActivity("tab_line");
	}

	private static void back(SearchActivity search) {
		// Only a key-down is sent, straight to SearchActivity.onKeyDown, which decides which tab
		// steps back.
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Types a line name into the tab's input and clicks search. The tab given must hold both
	 * views.
	 */
	private static void search(Activity tab, String name) {
		((TextView) tab.findViewById(R.id.search_bus_line)).setText(name);
		tab.findViewById(R.id.button_search).performClick();
	}

	private static void awaitPage(Activity tab, final int page) {
		final ViewFlipper flipper = (ViewFlipper) tab.findViewById(R.id.searchLineFlipper);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flipper.getDisplayedChild() == page;
			}
		});
	}

	private static void awaitStations(Activity screen) {
		final LinearLayout stations = (LinearLayout) screen.findViewById(R.id.line_staions);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stations.getChildCount() > 0;
			}
		});
	}

	private static void awaitRows(final ListView list, final int rows) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The footer is left out by counting the wrapped adapter, so 50 means 50 station
				// rows.
				return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == rows;
			}
		});
	}

	/** The station of each nearby row, checking that the rows go nearest first. */
	private static List<String> nearbyStations(ListView list) {
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		// Starting from 0 lets the first row have any distance.
		int last = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			// Distances read like "120米", and stripping 米 leaves whole metres. Equal distances
			// pass, since one station can appear in several rows, one per line and direction.
			int distance = Integer.parseInt(text(row, R.id.distance).replace("米", ""));
			assertTrue(distance >= last);
			last = distance;
			names.add(text(row, R.id.station));
		}
		return names;
	}

	private static List<String> stations(Activity screen) {
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.line_staions);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each station row's number must run 1, 2, 3 … in layout order.
			assertEquals(String.valueOf(i + 1), text(rows.getChildAt(i), R.id.station_no));
			names.add(text(rows.getChildAt(i), R.id.station_name));
		}
		return names;
	}
}
