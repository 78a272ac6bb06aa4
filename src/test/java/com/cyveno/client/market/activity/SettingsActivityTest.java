/*
 * Checks the settings screen after sign-in: the version name it shows, clearing the saved account,
 * signing out, the about row, and the manual upgrade check. GlobalConfig.VERSION_CODE and
 * LOGIN_USER are static state shared with the app, so open() resets the version code before each
 * sign-in and an @After hook clears it again. Every confirming action goes through a dialog, and
 * clickForDialog pairs each click with the new dialog it raised. The version name and upgrade
 * answers depend on the package versionCode that Robolectric reports, which the last test changes.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends MarketTestSupport {

	/**
	 * VERSION_CODE is static; clearing it after every test keeps a value cached here from reaching
	 * the next test.
	 */
	@After
	public void forgetVersionCode() {
		GlobalConfig.VERSION_CODE = null;
	}

	/**
	 * Resets the cached version code so the sign-in's upgrade check reads it fresh from the
	 * package, then builds the settings screen.
	 */
	private static SettingsActivity open() {
		GlobalConfig.VERSION_CODE = null;
		signIn();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// the sign-in screen's own upgrade check may answer late; let it show before going on
		if (GlobalConfig.VERSION_CODE == 1) {
			waitForUpgradeDialog();
		}
		return settings;
	}

	/**
	 * The dialog showing before the click is recorded so that waitForDialog can tell the new one
	 * apart from it.
	 */
	private static Dialog clickForDialog(SettingsActivity settings, int id) {
		Dialog before = ShadowDialog.getLatestDialog();
		settings.findViewById(id).performClick();
		return waitForDialog(before);
	}

	@Test
	public void showsVersionAndClearsSavedAccountAfterConfirm() {
		SettingsActivity settings = open();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.settings_txt_version_name)).getText().toString());
		// The sign-in stored the username in the "market_config" preferences file, which is what
		// the clear action must empty.
		SharedPreferences prefs = context().getSharedPreferences("market_config", Context.MODE_PRIVATE);
		assertEquals(USER, prefs.getString(LoginActivity.SAVED_KEY_USERNAME, null));

		Dialog confirm = clickForDialog(settings, R.id.settings_layout_clean_account);
		assertEquals("确定清除当前保存的登录帐户信息吗？", dialogMessage(confirm));
		confirm.findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		assertEquals("保存的登录帐户数据成功清除", ShadowToast.getTextOfLatestToast());
		// contains checks that each key is removed outright, not merely set to an empty value.
		for (String key : new String[] { LoginActivity.SAVED_KEY_USERNAME, LoginActivity.SAVED_KEY_PASSWORD,
				LoginActivity.SAVED_KEY_SAVE_PASSOWRD, LoginActivity.SAVED_KEY_AUTO_LOGIN }) {
			assertFalse(key, prefs.contains(key));
		}
	}

	@Test
	public void signOutOnlyAfterConfirm() {
		SettingsActivity settings = open();
		Dialog confirm = clickForDialog(settings, R.id.settings_btn_logout);
		assertEquals("确定退出当前帐号吗？", dialogMessage(confirm));
		// Cancelling must leave the user signed in and the screen open.
		confirm.findViewById(R.id.common_dialog_ok_cancel_cancel_btn).performClick();
		assertNotNull(GlobalConfig.LOGIN_USER);
		assertFalse(settings.isFinishing());

		// Each click raises a new dialog, so the second one is fetched again instead of reusing
		// the cancelled one.
		confirm = clickForDialog(settings, R.id.settings_btn_logout);
		confirm.findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		assertNull(GlobalConfig.LOGIN_USER);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aboutRowOpensAboutWithVersionName() {
		SettingsActivity settings = open();
		settings.findViewById(R.id.settings_layout_aboutme).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutmeActivity.class.getName(), intent.getComponent().getClassName());
		AboutmeActivity about = Robolectric.buildActivity(AboutmeActivity.class, intent).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.aboutme_txt_version_name)).getText().toString());
	}

	@Test
	public void checkUpgradeToastsWhenNewestElseOffersUpgrade() {
		// A package versionCode of 2 is answered as the newest version, so only a toast follows
		// the check.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 2;
		SettingsActivity settings = open();
		settings.findViewById(R.id.settings_layout_check_upgrade).performClick();
		waitFor(() -> "已经是最新版本，无需升级。".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 1;
		// VERSION_CODE still holds the 2 from the first check; clearing it lets the second check
		// pick up the lowered package versionCode of 1.
		GlobalConfig.VERSION_CODE = null;
		Dialog dialog = clickForDialog(settings, R.id.settings_layout_check_upgrade);
		assertTrue(dialogMessage(dialog).startsWith("发现新版本：应用商店 1.1.0\n"));
		// "下次再说" is the cancel text of a suggested upgrade; a forced one reads "退出应用", as
		// VersionUpgradeUtilsTest shows.
		assertEquals("下次再说", ((TextView) dialog.findViewById(R.id.common_dialog_ok_cancel_cancel_btn)).getText().toString());
	}
}
