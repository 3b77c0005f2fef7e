/*
 * Robolectric tests of the app's start-up, stored and detected city, weather screens and tab
 * switching. Every test starts from Host.prepare and drives the launcher through start(), calling
 * Host.locate first when a detected city is wanted. Tests then check view texts, the stored city
 * id and what a fresh DataService reads back. Tests that call Host.restart run start() twice,
 * modelling two processes that share stored data. pick() drives the city picker dialog that both
 * the main page and the weather screen open.
 */
package com.syrolia.chengchebao;

import static com.syrolia.chengchebao.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.syrolia.chengchebao.activity.HelpActivity;
import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.activity.WeatherActivity;
import com.syrolia.chengchebao.cond.UserRegister;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Search;
import com.syrolia.chengchebao.model.User;
import com.syrolia.chengchebao.service.DataService;

import stubserver.StubServer;

/** The start, the main page, the city, the weather. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	/** The launcher screen, its start-up work, then the tabs it opens. */
	static MainTabActivity start() {
		Host.open(LogoActivity.class, null);
		// The splash's start-up work must finish before the tabs it asks for can be followed.
		Host.settle();
		MainTabActivity tabs = Host.follow(MainTabActivity.class);
		// The second settle lets the tabs' own loading of city and weather finish before callers
		// assert on them.
		Host.settle();
		return tabs;
	}

	@Test
	public void startReachesTheTabsWithCityAndLines() {
		Host.locate(31.2121, 121.5931);
		MainTabActivity tabs = start();
		assertEquals(310000, UserHelper.getCityId());
		// Read through a new DataService rather than through the tabs' views.
		assertEquals(7, new DataService().getLines(310000, null).size());
		assertEquals("上海市", text(tabs, R.id.current_city));
		// startsWith, because the weather line continues past the figures checked here.
		assertTrue(text(tabs, R.id.current_weather).startsWith("今日 上海市 天气： 多云 20~27℃"));
		assertEquals("匿名用户", text(tabs, R.id.account_name));
	}

	@Test
	public void aNewProcessKeepsTheDatabaseAndTheStoredCityAndOffersTheDetectedOne() {
		Host.locate(31.2121, 121.5931);
		start();
		Search search = new Search();
		search.setStart_place("人民广场");
		// Stored before the restart, so the read-back after it shows the history outlived the
		// first process.
		new DataService().putSearchHistory(search, 0);
		Host.restart();
		// The second location differs from the stored city, which stays shown until the offer is
		// accepted.
		Host.locate(31.298886, 120.585316);
		MainTabActivity tabs = start();
		assertEquals("人民广场", new DataService().getSearchHistory(0).get(0).getStart_place());
		assertEquals("上海市", text(tabs, R.id.current_city));
		// The city offer is the most recent alert dialog; its message names the detected city in
		// brackets.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("[苏州市]"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the city switch finish before the stored id and the label are checked.
		Host.settle();
		assertEquals(320500, UserHelper.getCityId());
		assertEquals("苏州市", text(tabs, R.id.current_city));
	}

	@Test
	public void aStartOutsideEveryCityKeepsTheStoredCityWithoutAnError() {
		Host.locate(31.2121, 121.5931);
		start();
		Host.restart();
		Host.locate(39.9042, 116.4074); // 北京, no city of the data set within reach
		// Clears the first start's logs so only the second start's messages are inspected.
		ShadowLog.clear();
		MainTabActivity tabs = start();
		assertEquals("上海市", text(tabs, R.id.current_city));
		assertEquals(310000, UserHelper.getCityId());
		// Any message logged under the app's tag that starts with "catch Exception" fails the test
		// and shows that message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("chengchebao"))
			assertFalse(item.msg, item.msg.startsWith("catch Exception"));
	}

	@Test
	public void aStoredUserIsLoggedInAgainUntilTheServerRefuses() throws Exception {
		Host.locate(31.2121, 121.5931);
		// Registers with the stub server and saves the returned User locally, so start() finds a
		// stored user and logs in with it.
		UserRegister r = new UserRegister();
		r.setEmail("wang@example.com");
		r.setUsername("小王");
		r.setPwd("123456");
		UserHelper.saveUserToLocal(JsonHelper.jsonToObject(new DataService().register(r), User.class));
		MainTabActivity tabs = start();
		assertEquals("小王", text(tabs, R.id.account_name));
		assertEquals(View.GONE, tabs.findViewById(R.id.loginButton).getVisibility());
		// a later start while the app runs goes straight to the tabs, still logged in
		LogoActivity again = Host.open(LogoActivity.class, null);
		Host.settle();
		// A second launcher while the app runs finishes at once; its progress bar staying at 0
		// shows it skipped the start-up work.
		assertTrue(again.isFinishing());
		assertEquals(0, ((ProgressBar) again.findViewById(R.id.AppStartProgress)).getProgress());
		assertEquals("小王", text(Host.follow(MainTabActivity.class), R.id.account_name));
		Host.restart(); // a new process; the server has forgotten the session
		// Resetting the stub server makes the stored user's login be refused, so the tabs fall
		// back to the anonymous name and show the login button again.
		StubServer.reset();
		tabs = start();
		assertEquals("匿名用户", text(tabs, R.id.account_name));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.loginButton).getVisibility());
	}

	/** Picks a province and the first of its cities in the shown picker, and submits. */
	static void pick(int province) {
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// Each settle runs what the previous step queued, such as the spinner's selection
		// callback, so the next step sees its result.
		Host.settle();
		((Spinner) picker.findViewById(R.id.province)).setSelection(province);
		Host.settle();
		picker.findViewById(R.id.change_submit).performClick();
		Host.settle();
	}

	@Test
	public void withoutACityThePickerOpensByItselfAndStoresTheChosenCity() {
		// No Host.locate call, so no city is detected or stored; the label reads "未知城市" and the
		// picker opens by itself.
		MainTabActivity tabs = start();
		assertEquals("未知城市", text(tabs, R.id.current_city));
		// Kept before pick() so the test can check afterwards that this same dialog closed.
		Dialog picker = ShadowDialog.getLatestDialog();
		pick(1);
		assertFalse(picker.isShowing());
		assertEquals(320500, UserHelper.getCityId());
		assertEquals("苏州市", text(tabs, R.id.current_city));
	}

	@Test
	public void theTabsSwitchTheMainViewAndMessagesAskForLogin() {
		Host.locate(31.2121, 121.5931);
		MainTabActivity tabs = start();
		ViewGroup container = (ViewGroup) tabs.findViewById(R.id.MainView);
		View mainPage = tabs.findViewById(R.id.main_view);
		// Without a login, the messages tab only shows a toast and leaves the main page as the
		// container's content.
		tabs.findViewById(R.id.tab_comment).performClick();
		assertEquals("登录后才能使用信息功能！", ShadowToast.getTextOfLatestToast());
		assertSame(mainPage, container.getChildAt(0));
		tabs.findViewById(R.id.tab_more).performClick();
		// The more tab swaps in the decor view of the activity the LocalActivityManager holds
		// under "tab_more".
		assertSame(tabs.getLocalActivityManager().getActivity("tab_more").getWindow().getDecorView(), container.getChildAt(0));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.more_highlight).getVisibility());
		tabs.findViewById(R.id.tab_main).performClick();
		assertSame(mainPage, container.getChildAt(0));
		// Going back to the main tab hides the more tab's highlight again.
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.more_highlight).getVisibility());
	}

	@Test
	public void theWeatherScreenShowsTheFiguresAndAnotherCitysWeather() {
		Host.locate(31.2121, 121.5931);
		MainTabActivity tabs = start();
		tabs.findViewById(R.id.current_weather).performClick();
		// Clicking the weather line starts WeatherActivity; settle lets its figures load before
		// they are read.
		WeatherActivity weather = Host.follow(WeatherActivity.class);
		Host.settle();
		assertEquals("多云", text(weather, R.id.weather_condition));
		assertEquals("24℃", text(weather, R.id.weather_current_tmep));
		assertEquals("阵雨", text(weather, R.id.weather1_condition));
		assertEquals("18℃ ~ 25℃", text(weather, R.id.weather3_temp));
		weather.findViewById(R.id.changeCityButton).performClick();
		pick(1);
		assertEquals("苏州市", text(weather, R.id.city_name));
		// Choosing a city in the weather screen changes only what that screen shows; the stored
		// city id stays as it was.
		assertEquals(310000, UserHelper.getCityId());
	}

	@Test
	public void theOlderMainPageWorksInsideTheTabs() {
		Host.locate(31.2121, 121.5931);
		MainTabActivity tabs = start();
		// Hosts MainActivity inside the tabs' LocalActivityManager under the id "main", the same
		// way the tabs host their own pages.
		tabs.getLocalActivityManager().startActivity("main", new Intent(tabs, MainActivity.class));
		Activity page = tabs.getLocalActivityManager().getActivity("main");
		Host.settle();
		assertEquals("上海市", text(page, R.id.current_city));
		assertTrue(text(page, R.id.current_weather).contains("多云"));
		assertEquals("匿名用户", text(page, R.id.account_name));
		page.findViewById(R.id.help).performClick();
		// The help click only queues an intent, so the test reads the next started activity from
		// the application's shadow.
		assertEquals(HelpActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.message).performClick();
		// Without a login, the message button opens the login dialog; its email field being shown
		// proves which dialog appeared.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.login_edt_email).isShown());
	}
}
