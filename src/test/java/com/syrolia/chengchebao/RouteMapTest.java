/*
 * Robolectric tests for the route search tab and the map screens: place search with its POI choice
 * dialogs, bus plans and their steps, the search history, the device's own position mark, map zoom
 * limits, station popups and the map that containers share. setUp gives each test a fresh
 * database, a location fix and a telephone area code before any screen opens. Most tests open
 * SearchActivity through routeTab(), type places with search(), and answer the dialogs with
 * pick(title) or menu(item), which wait for or idle the main looper so the next assertion sees the
 * result.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.waitToast;
import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.syrolia.chengchebao.activity.MapContainerActivity;
import com.syrolia.chengchebao.activity.MapShowActivity;
import com.syrolia.chengchebao.activity.SearchActivity;
import com.syrolia.chengchebao.activity.SearchRouteActivity;
import com.syrolia.chengchebao.activity.SignActivity;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.util.LocalMemory;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.Overlay;
import com.sydedex.mapapi.RouteOverlay;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.locate(31.212984, 121.593595);
		// The database is created before any screen opens, so the history list has a table to read
		// from and write to.
		DatabaseHelper.getInstance().create();
		UserHelper.putTelCode("021");
	}

	@Test
	public void typedPlacesGiveABusPlanThatIsDrawnAndKeptInHistory() {
		SearchRouteActivity route = routeTab();
		search(route, "张江高科技园区", "东方明珠");
		// The typed start and end each open a POI choice dialog; picking the first row of each
		// lets the bus search run.
		pick("您要找的起点是:");
		pick("您要找的终点是:");
		View plan = firstRow(route, R.id.route_list);
		assertEquals("81路(上行)", text(plan, R.id.route_path));
		assertEquals("10.3公里 (步行:526米  乘坐:6站)", text(plan, R.id.route_desc));
		// Clicking the plan's main row unfolds its steps; the middle step of the three is the bus
		// ride.
		plan.findViewById(R.id.route_main).performClick();
		ViewGroup steps = (ViewGroup) plan.findViewById(R.id.route_detail);
		assertEquals(View.VISIBLE, steps.getVisibility());
		assertEquals(3, steps.getChildCount());
		View bus = steps.getChildAt(1);
		assertEquals("81路(上行)", text(bus, R.id.step_title));
		assertEquals("张江高科站", text(bus, R.id.bus_firststation));
		assertEquals("陆家嘴站", text(bus, R.id.bus_laststation));
		assertEquals("陆家嘴站方向", text(bus, R.id.step_direction));
		steps.performClick();
		// Clicking the steps switches the flipper to its third page, child 2, which holds the
		// route map.
		assertEquals(2, ((ViewFlipper) route.findViewById(R.id.mainFlipper)).getDisplayedChild());
		MapView map = (MapView) route.findViewById(R.id.route_MapView);
		boolean drawn = false;
		for (Overlay o : map.getOverlays())
			drawn |= o instanceof RouteOverlay;
		assertTrue(drawn);
		// the history page is not showing now: read its row from the list's adapter
		final ListView shown = (ListView) route.findViewById(R.id.history_list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getAdapter().getCount() > 0;
			}
		});
		View kept = shown.getAdapter().getView(0, null, shown);
		assertEquals("张江高科技园区", text(kept, R.id.start_place));
		// The kept end is the full name from the picked POI, not the typed text "东方明珠".
		assertEquals("东方明珠广播电视塔", text(kept, R.id.end_place));

		// a new route tab reads the history back, and its row plans again
		SearchRouteActivity again = routeTab();
		ListView history = (ListView) again.findViewById(R.id.history_list);
		waitRows(history);
		shadowOf(history).performItemClick(0);
		assertEquals("81路(上行)", text(firstRow(again, R.id.route_list), R.id.route_path));
	}

	@Test
	public void placesNotFoundSaySo() {
		SearchRouteActivity route = routeTab();
		search(route, "火星基地", "外滩");
		waitToast("无搜索起点结果,建议重新设定...");
		// Swapped, the start is now found and its POI dialog has to be answered before the missing
		// end is reported.
		search(route, "外滩", "火星基地");
		pick("您要找的起点是:");
		waitToast("无搜索终点结果,建议重新设定...");
	}

	@Test
	public void noBusPlanOrPointsTooCloseSaySo() {
		SearchRouteActivity route = routeTab();
		search(route, "人民广场", "上海浦东国际机场");
		pick("您要找的起点是:");
		pick("您要找的终点是:");
		waitToast("搜索失败,请检查网络连接！");

		// start at my location, end at the map point tapped next to it
		route.findViewById(R.id.imagebtn_roadsearch_startoption).performClick();
		// Item 0 of the start menu is taken here as "my location", as the field text checked below
		// shows.
		menu(0);
		route.findViewById(R.id.imagebtn_roadsearch_goalsoption).performClick();
		menu(1);
		MapView map = (MapView) route.findViewById(R.id.route_MapView);
		// Tapping the middle of the map puts up the popup that offers that point as the end.
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		View popup = map.findViewById(R.id.LinearLayoutPopup);
		assertEquals("点击将此处设为终点", text(popup, R.id.PoiName));
		popup.performClick();
		assertEquals("我的位置", text(route.getWindow().getDecorView(), R.id.autotextview_roadsearch_start));
		assertEquals("地图上的点", text(route.getWindow().getDecorView(), R.id.autotextview_roadsearch_goals));
		route.findViewById(R.id.imagebtn_roadsearch_search).performClick();
		waitToast("起点与终点距离过近！");
	}

	@Test
	public void theOwnPositionFollowsTheDeviceAndMyLocationCentresThere() {
		SearchRouteActivity route = routeTab();
		MapView map = (MapView) route.findViewById(R.id.route_MapView);
		Host.locate(31.23, 121.5);
		shadowOf(Looper.getMainLooper()).idle();
		// One child is expected: the own-position mark, placed after the new fix is handled on the
		// main looper.
		assertEquals(1, map.getChildCount());
		GeoPoint mark = ((MapView.LayoutParams) map.getChildAt(0).getLayoutParams()).point;
		// The asserted mark is the fix moved by a fixed offset: 31.23 becomes 31227800 and 121.5
		// becomes 121504200, that is -2200 and +4200 in E6 units. The later fixes in
		// zoomStopsAtItsLimitsAndMyLocationRecentres show the same offset.
		assertEquals(31227800, mark.getLatitudeE6());
		assertEquals(121504200, mark.getLongitudeE6());
		// the map page's 我的位置 button
		route.findViewById(R.id.imagebtn_roadsearch_startoption).performClick();
		menu(1);
		route.findViewById(R.id.button_search).performClick();
		// The centre is read back from the middle pixel, so an error of up to 200 E6 units is
		// allowed.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(31227800, centre.getLatitudeE6(), 200);
		assertEquals(121504200, centre.getLongitudeE6(), 200);
	}

	@Test
	public void stationPopupOpensCheckInUnlessWaiting() {
		Station station = new Station();
		station.setLine("92路(上行)");
		station.setStation("碧波路高斯路");
		station.setLat_e6(31212100);
		station.setLon_e6(121593100);
		ArrayList<Station> stations = new ArrayList<Station>();
		stations.add(station);
		Bundle b = new Bundle();
		// The station list goes in as a serializable extra under "STATION"; map_type 1 makes the
		// screen show a station popup.
		b.putSerializable("STATION", stations);
		b.putInt("map_type", 1);

		Status waiting = UserHelper.getCurrentStatus();
		waiting.setCurrent_status(0);
		UserHelper.saveCurrentStatus(waiting);
		MapShowActivity map = Host.open(MapShowActivity.class, new Intent(Host.app(), MapShowActivity.class).putExtras(b));
		View popup = map.findViewById(R.id.LinearLayoutPopup);
		assertEquals("92路", text(popup, R.id.PoiName));
		assertEquals("碧波路高斯路", text(popup, R.id.PoiAddress));
		popup.performClick();
		// While the status is waiting (0), tapping the station popup starts no check-in.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// With the status cleared, the same tap opens a check-in for that station's line and stop.
		UserHelper.clearCurrentStatus();
		map = Host.open(MapShowActivity.class, new Intent(Host.app(), MapShowActivity.class).putExtras(b));
		map.findViewById(R.id.LinearLayoutPopup).performClick();
		Intent sign = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
		assertEquals(0, sign.getIntExtra("sign_type", -1));
		assertEquals("92路(上行)", sign.getStringExtra("sign_line"));
		assertEquals("碧波路高斯路", sign.getStringExtra("sign_site"));
	}

	@Test
	public void zoomStopsAtItsLimitsAndMyLocationRecentres() {
		MapShowActivity show = Host.open(MapShowActivity.class, destination(MapShowActivity.class, "东方明珠广播电视塔"));
		MapView map = (MapView) show.findViewById(R.id.mapView);
		assertEquals("东方明珠广播电视塔", text(show.findViewById(R.id.LinearLayoutPopup), R.id.PoiAddress));
		for (int i = 0; i < 4; i++)
			show.findViewById(R.id.map_zoomin).performClick();
		// Four zoom-ins end at level 18, the highest, and the maximum toast is shown.
		assertEquals(18, map.getZoomLevel());
		assertEquals("已经为最大视图！", ShadowToast.getTextOfLatestToast());
		// From 18, the 8 steps down to 10 take 8 clicks; the ninth click hits the lower limit, so
		// the minimum toast must appear.
		for (int i = 0; i < 9; i++)
			show.findViewById(R.id.map_zoomout).performClick();
		assertEquals(10, map.getZoomLevel());
		assertEquals("已经为最小视图！", ShadowToast.getTextOfLatestToast());

		show.findViewById(R.id.NavigationRightButton).performClick();
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// The expected centre is the setUp fix with the same offset as the mark: 31.212984 gives
		// 31210784 and 121.593595 gives 121597795.
		assertEquals(31210784, centre.getLatitudeE6(), 200);
		assertEquals(121597795, centre.getLongitudeE6(), 200);
		// the position mark stays there on the next fix, and follows the device to the next place
		Host.locate(31.212984, 121.593595);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31210784, positionMark(map).getLatitudeE6());
		assertEquals(121597795, positionMark(map).getLongitudeE6());
		// A fix at a new place moves the mark: 31.2021 gives 31199900 and 121.5874 gives
		// 121591600, each checked to within 1.
		Host.locate(31.2021, 121.5874);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31199900, positionMark(map).getLatitudeE6(), 1);
		assertEquals(121591600, positionMark(map).getLongitudeE6(), 1);
	}

	/**
	 * Returns the point of the first map child that isn't the popup, taken to be the own-position
	 * mark, or null when the map has no other child.
	 */
	private static GeoPoint positionMark(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getId() != R.id.LinearLayoutPopup)
				return ((MapView.LayoutParams) map.getChildAt(i).getLayoutParams()).point;
		return null;
	}

	@Test
	public void containerHostsTheSharedMapAndReinitialisesIt() {
		MapContainerActivity first = Host.open(MapContainerActivity.class, destination(MapContainerActivity.class, "东方明珠广播电视塔"));
		MapShowActivity shared = LocalMemory.getInstance().getMapAct();
		ViewGroup frame = (ViewGroup) first.findViewById(R.id.mMapview);
		// The container shows the shared map screen by putting that screen's window view into its
		// own frame.
		assertSame(shared.getWindow().getDecorView(), frame.getChildAt(0));
		first.findViewById(R.id.NavigationRightButton).performClick();
		first.findViewById(R.id.NavigationLeftButton).performClick();

		MapContainerActivity second = Host.open(MapContainerActivity.class, destination(MapContainerActivity.class, "外滩"));
		// The second container reuses the same map screen instead of making a new one.
		assertSame(shared, LocalMemory.getInstance().getMapAct());
		assertSame(shared.getWindow().getDecorView(), ((ViewGroup) second.findViewById(R.id.mMapview)).getChildAt(0));
		MapView map = (MapView) shared.findViewById(R.id.mapView);
		int popups = 0;
		// Popups are counted so that a popup left over from the first destination would fail the
		// test; only the new one, for 外滩, may remain.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getId() == R.id.LinearLayoutPopup) {
				popups++;
				assertEquals("外滩", text(map.getChildAt(i), R.id.PoiAddress));
			}
		assertEquals(1, popups);
	}

	/** The extras GuideActivity sends for a destination (map_type 4). */
	private static Intent destination(Class<?> screen, String name) {
		return new Intent(Host.app(), screen).putExtra("map_type", 4)
				.putExtra("lat", 31237800).putExtra("lon", 121494800).putExtra("destString", name);
	}

	/**
	 * The route search is a child activity of SearchActivity under the tab id "tab_route".
	 */
	private static SearchRouteActivity routeTab() {
		SearchActivity search = Host.open(SearchActivity.class, new Intent(Host.app(), SearchActivity.class));
		return (SearchRouteActivity) search.getLocalActivityManager().getActivity("tab_route");
	}

	private static void search(SearchRouteActivity route, String from, String to) {
		((TextView) route.findViewById(R.id.autotextview_roadsearch_start)).setText(from);
		((TextView) route.findViewById(R.id.autotextview_roadsearch_goals)).setText(to);
		route.findViewById(R.id.imagebtn_roadsearch_search).performClick();
	}

	/**
	 * Waits for laid-out rows, that is list children, not only adapter items, because the callers
	 * read and click the views.
	 */
	private static void waitRows(final ListView list) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
	}

	private static View firstRow(SearchRouteActivity route, int listId) {
		ListView list = (ListView) route.findViewById(listId);
		waitRows(list);
		// Child 0 is the first row that is laid out, which is the first row while the list has not
		// scrolled.
		return list.getChildAt(0);
	}

	/** Taps the row of the POI choice dialog with this title. */
	private static void pick(final String title) {
		// Waits until the newest dialog is showing and has this title, so a dialog still open from
		// an earlier step is not clicked by mistake.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_title) != null
						&& title.equals(text(d.getWindow().getDecorView(), R.id.dialog_title));
			}
		});
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView_nav_search_list_poi);
		shadowOf(l).performItemClick(0);
	}

	private static void menu(int item) {
		// Menus are taken as the newest dialog, an AlertDialog, and are not waited for; idling
		// afterwards lets the chosen item take effect.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A down event and an up event at the same point, 50 ms apart, make a tap; the idle then runs
	 * whatever the tap posted.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
