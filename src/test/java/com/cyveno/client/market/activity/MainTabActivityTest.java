/*
 * Covers the main tab screen. Started from the launcher without a user, it asks LoginActivity for
 * a result, and only a result carrying a guest lets it build its five tabs. Started by another app
 * with launch extras, it launches that app's package with a token rebuilt from the sign-in token
 * plus the caller's auth code and key. That launch happens right after sign-in, or at once if a
 * user is already signed in. The back key needs two presses to quit, and quitting clears the
 * signed-in user.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;
import com.cyveno.client.market.util.Encrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest extends MarketTestSupport {

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	@Test
	public void launcherStartAsksForSignInThenShowsFiveTabs() {
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, launcherIntent()).setup();
		// With no signed-in user, the first thing started is LoginActivity, for a result.
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());

		// The activity is paused and stopped as if LoginActivity covered it. It is then restarted
		// before the result comes in and resumed after it, the order in which Android delivers a
		// result.
		main.pause().stop();
		signIn();
		Intent result = new Intent().putExtra("guest", GlobalConfig.LOGIN_USER);
		main.restart();
		// RESULT_CANCELED with a guest extra is what LoginActivity returns on success, so the
		// screen goes on to its tabs.
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, result);
		main.resume();
		assertFalse(main.get().isFinishing());

		TabHost tabs = main.get().getTabHost();
		assertEquals(5, countTabs(tabs));
		((RadioButton) main.get().findViewById(R.id.radio_btn_topn)).setChecked(true);
		assertEquals(TopNActivity.class.getName(), currentTabActivity(tabs));
		((RadioButton) main.get().findViewById(R.id.radio_btn_settings)).setChecked(true);
		assertEquals(SettingsActivity.class.getName(), currentTabActivity(tabs));
		((RadioButton) main.get().findViewById(R.id.radio_btn_manage)).setChecked(true);
		assertEquals(ManageActivity.class.getName(), currentTabActivity(tabs));
	}

	@Test
	public void signInClosedWithoutAResultQuitsWithoutCrashing() {
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, launcherIntent()).setup();
		// A null result intent means sign-in was left without a guest, so the screen finishes
		// instead of failing on the missing extra.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.get().isFinishing());

		// AboutmeActivity handles a null sign-in result the same way.
		ActivityController<AboutmeActivity> about = Robolectric.buildActivity(AboutmeActivity.class).setup();
		shadowOf(about.get()).receiveResult(shadowOf(about.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(about.get().isFinishing());
	}

	@Test
	public void backOnceToastsAndTwiceQuits() {
		signIn();
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, launcherIntent()).setup();
		// The first back press only toasts. The second, right after it, finishes the screen and
		// clears GlobalConfig.LOGIN_USER.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再点一次退出本程序。", ShadowToast.getTextOfLatestToast());
		assertFalse(main.get().isFinishing());
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.get().isFinishing());
		assertEquals(null, GlobalConfig.LOGIN_USER);
	}

	@Test
	public void launchFromAnotherAppStartsItWithRebuiltToken() {
		installPackage("com.example.campus.card", 31);
		// These extras mark a launch by another app and carry its package, auth code and key.
		Intent fromApk = launcherIntent().putExtra("launchFromApk", "yes")
				.putExtra("fromApkPackageName", "com.example.campus.card")
				.putExtra("authCode", "AUTH-X").putExtra("apiKey", "KEY-Y");
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, fromApk).setup();
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		// As in the first test, the screen waits behind LoginActivity until the guest result
		// arrives, and the launch follows straight from that result.
		main.pause().stop();
		signIn();
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED,
				new Intent().putExtra("guest", GlobalConfig.LOGIN_USER));
		assertLaunched(shadowOf(main.get()).getNextStartedActivity());

		// already signed in: launched at once
		main = Robolectric.buildActivity(MainTabActivity.class, fromApk).setup();
		assertLaunched(shadowOf(main.get()).getNextStartedActivity());
	}

	/**
	 * Checks the launched package and the user's gid and name. It also checks that the token
	 * decrypts to the sign-in token's first three fields, followed by the caller's auth code, its
	 * key and the user's code.
	 */
	private static void assertLaunched(Intent launch) {
		assertEquals("com.example.campus.card", launch.getComponent().getPackageName());
		assertEquals("g1001", launch.getStringExtra("gid"));
		assertEquals("张三", launch.getStringExtra("name"));
		String[] signIn = Encrypt.decrypt(GlobalConfig.LOGIN_USER.getToken(), null).split(",");
		String[] token = Encrypt.decrypt(launch.getStringExtra("token"), null).split(",");
		assertArrayEquals(new String[] { signIn[0], signIn[1], signIn[2], "AUTH-X", "KEY-Y", "20230001" }, token);
	}

	/**
	 * Counts which of the five known tab tags have a spec, so a missing or renamed tag lowers the
	 * count.
	 */
	private static int countTabs(TabHost tabs) {
		int count = 0;
		for (String tag : new String[] { "MAINTAB_HOME", "MAINTAB_TOPN", "MAINTAB_CLASSIFY", "MAINTAB_SETTINGS", "MAINTAB_MANAGE" }) {
			if (shadowOf(tabs).getSpecByTag(tag) != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Reads the class of the activity that the current tab's content intent points to.
	 */
	private static String currentTabActivity(TabHost tabs) {
		return shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName();
	}
}
