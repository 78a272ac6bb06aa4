/*
 * Checks the home tab's two grids: one lists the new apps from the data set, the other only the
 * apps whose packages are installed. Tapping a new app opens its detail. Tapping an installed one
 * launches that package's MainActivity with the user's fields and a token rebuilt from the sign-in
 * token.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.GridView;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.Encrypt;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends MarketTestSupport {

	@Test
	public void showsNewAndInstalledAppsOpensNewOneAndLaunchesInstalledOneWithNewToken() {
		// Packages are installed before sign-in and before the activity starts, so the installed
		// grid already includes them.
		installPackage("com.example.campus.mail", 12);
		installPackage("com.example.campus.timetable", 21);
		Guest user = signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView fresh = home.findViewById(R.id.home_gridview_new);
		GridView installed = home.findViewById(R.id.home_gridview_installed);
		waitFor(() -> fresh.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("校园新闻", "课程表", "通讯录", "校园邮箱", "图书馆", "一卡通"), titles(fresh, R.id.home_gridview_item_item_txt_title));
		// Only timetable and mail are installed, and they come out in this order, not in install
		// order.
		assertEquals(Arrays.asList("课程表", "校园邮箱"), titles(installed, R.id.home_gridview_item_item_txt_title));

		fresh.performItemClick(fresh.getAdapter().getView(0, null, fresh), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The first app in the new grid has id 105.
		assertEquals(105, detail.getIntExtra("appId", 0));

		installed.performItemClick(installed.getAdapter().getView(0, null, installed), 0, 0);
		Intent[] launch = new Intent[1];
		waitFor(() -> (launch[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(new ComponentName("com.example.campus.timetable", "com.example.campus.timetable.MainActivity"),
				launch[0].getComponent());
		assertEquals("g1001", launch[0].getStringExtra("gid"));
		assertEquals("张三", launch[0].getStringExtra("name"));
		assertEquals("20230001", launch[0].getStringExtra("code"));
		String[] signedIn = Encrypt.decrypt(user.getToken(), null).split(",");
		// The token keeps the first three sign-in fields and appends the app's auth code, its key
		// and the user's code.
		assertEquals(Arrays.asList(signedIn[0], signedIn[1], signedIn[2], "AUTH-TIME-21C9", "key-timetable-02", "20230001"),
				Arrays.asList(Encrypt.decrypt(launch[0].getStringExtra("token"), null).split(",")));
	}
}
