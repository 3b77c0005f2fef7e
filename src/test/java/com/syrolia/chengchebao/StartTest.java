package com.syrolia.chengchebao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.syrolia.chengchebao.activity.LogoActivity;
import com.syrolia.chengchebao.activity.MainTabActivity;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.util.LocalMemory;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.prepare();
		Host.locate(31.2121, 121.5931);
	}

	@Test
	public void startReachesTheTabsWithCityAndLines() {
		Host.open(LogoActivity.class, null);
		final MainTabActivity tabs = Host.follow(MainTabActivity.class);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LocalMemory.getInstance().getLines() != null && LocalMemory.getInstance().getLines().size() > 0;
			}
		});
		assertEquals("上海市", UserHelper.getCurrentCityName());
		assertEquals(6, LocalMemory.getInstance().getLines().size());
		assertTrue(((TextView) tabs.findViewById(R.id.current_city)).getText().toString().contains("上海"));
	}
}
