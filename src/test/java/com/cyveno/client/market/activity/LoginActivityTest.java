/*
 * Exercises the sign-in screen. Its start checks for a newer market version and shows an upgrade
 * dialog. Signing in sets GlobalConfig.LOGIN_USER, saves the chosen fields through ConfigHelper
 * and finishes with the guest in the result intent. The two check boxes are linked, and what gets
 * saved decides whether the next start signs in by itself, fills in only the account, or stays
 * blank.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends MarketTestSupport {

	/** Starts the sign-in screen and waits for the upgrade dialog its start brings up. */
	private static LoginActivity start() {
		// waitForDialog(null) accepts any dialog, so the helper returns once the upgrade dialog
		// from the start has shown. Later dialog checks then can't pick it up by mistake.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitForDialog(null);
		return login;
	}

	/**
	 * Casts to EditText, so it suits only the input fields.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startOffersUpgradeToNewerMarket() {
		GlobalConfig.VERSION_CODE = null;
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message joins the new version, its size and the release notes, then asks whether to
		// upgrade.
		assertEquals("发现新版本：应用商店 1.1.0\n大小：0.15 MB\n\n修复下载中断后无法续传的问题；优化首页加载速度。\n\n升级到最新版本吗？",
				dialogMessage(dialog));
		assertEquals("立即升级", ((Button) dialog.findViewById(R.id.common_dialog_ok_cancel_ok_btn)).getText().toString());
		assertEquals("下次再说", ((Button) dialog.findViewById(R.id.common_dialog_ok_cancel_cancel_btn)).getText().toString());
	}

	@Test
	public void signInWithAutoLoginSavesAllAndNextStartSignsInByItself() {
		LoginActivity login = start();
		type(login, R.id.login_et_code, USER);
		type(login, R.id.login_et_pwd, PASSWORD);
		// Ticking auto login alone must also tick save password, because the next start signs in
		// from the stored password.
		login.findViewById(R.id.login_cbx_auto_login).performClick();
		assertTrue(((CheckBox) login.findViewById(R.id.login_cbx_save_password)).isChecked());
		login.findViewById(R.id.login_btn_login).performClick();
		waitFor(login::isFinishing);

		assertEquals("g1001", GlobalConfig.LOGIN_USER.getGid());
		assertEquals("张三", GlobalConfig.LOGIN_USER.getName());
		// The result code is RESULT_CANCELED even on success. The guest travels in the result
		// intent, which is where MainTabActivity reads it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertEquals("20230001", ((Guest) shadowOf(login).getResultIntent().getSerializableExtra("guest")).getCode());
		assertEquals(USER, ConfigHelper.getString(LoginActivity.SAVED_KEY_USERNAME));
		assertEquals(PASSWORD, ConfigHelper.getString(LoginActivity.SAVED_KEY_PASSWORD));
		// the saved password stays out of backups
		assertEquals(0, login.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
		assertTrue(ConfigHelper.getBoolean(LoginActivity.SAVED_KEY_SAVE_PASSOWRD));
		assertTrue(ConfigHelper.getBoolean(LoginActivity.SAVED_KEY_AUTO_LOGIN));

		// With the global user cleared, a new start must sign in from the saved fields alone and
		// finish without any typing.
		GlobalConfig.LOGIN_USER = null;
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(next::isFinishing);
		assertEquals("g1001", GlobalConfig.LOGIN_USER.getGid());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(next).getResultCode());
	}

	@Test
	public void uncheckingSavePasswordKeepsOnlyTheAccount() {
		LoginActivity login = start();
		type(login, R.id.login_et_code, USER);
		type(login, R.id.login_et_pwd, PASSWORD);
		CheckBox auto = login.findViewById(R.id.login_cbx_auto_login);
		auto.performClick();
		// Unticking save password also unticks auto login, since auto login has no password to use
		// without it.
		login.findViewById(R.id.login_cbx_save_password).performClick();
		assertFalse(auto.isChecked());
		login.findViewById(R.id.login_btn_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(USER, ConfigHelper.getString(LoginActivity.SAVED_KEY_USERNAME));
		// The account is kept, while the password is saved as an empty string.
		assertEquals("", ConfigHelper.getString(LoginActivity.SAVED_KEY_PASSWORD));
		assertFalse(ConfigHelper.getBoolean(LoginActivity.SAVED_KEY_SAVE_PASSOWRD));
		assertFalse(ConfigHelper.getBoolean(LoginActivity.SAVED_KEY_AUTO_LOGIN));

		GlobalConfig.LOGIN_USER = null;
		LoginActivity next = start();
		assertEquals(USER, text(next, R.id.login_et_code));
		assertEquals("", text(next, R.id.login_et_pwd));
		// With no stored password, the next start fills in only the account and waits for input.
		assertFalse(next.isFinishing());
		assertNull(GlobalConfig.LOGIN_USER);
	}

	@Test
	public void missingFieldsToastAndWrongPasswordShowsServerMessage() {
		LoginActivity login = start();
		// Empty fields are checked in order, the account first and then the password, each with
		// its own toast.
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_et_code, USER);
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_et_pwd, "wrong");
		login.findViewById(R.id.login_btn_login).performClick();
		// A wrong password gets the server's message in a dialog. Nothing is saved, no user is
		// set, and the screen stays open.
		Dialog dialog = waitForDialog(ShadowDialog.getLatestDialog());
		assertEquals("用户名或密码错误", dialogMessage(dialog));
		assertFalse(login.isFinishing());
		assertNull(GlobalConfig.LOGIN_USER);
		assertEquals("", ConfigHelper.getString(LoginActivity.SAVED_KEY_USERNAME));
	}
}
