/*
 * Checks the dialogs of VersionUpgradeUtils: "later", back, "quit" and "upgrade now" for both
 * suggested and forced upgrades, plus the failure shown when there is no storage. Each test first
 * signs in and waits out the sign-in's own upgrade dialog. After that, getLatestDialog only sees
 * dialogs that offer() raises on a fresh AboutmeActivity. offer() checks that upgrade() shows the
 * dialog at once, with the version and size in its text. A suggested upgrade never ends the screen
 * when declined, while a forced one finishes the activity whenever it is declined or cannot
 * proceed.
 */
package com.cyveno.client.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;
import com.cyveno.client.market.activity.AboutmeActivity;
import com.cyveno.client.market.util.VersionUpgradeUtils.UpgradeState;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionUpgradeUtilsTest extends MarketTestSupport {

	/**
	 * Clearing VERSION_CODE makes the sign-in run its upgrade check. Waiting for that dialog keeps
	 * it from being taken for one raised by offer().
	 */
	@Before
	public void signInFirst() {
		GlobalConfig.VERSION_CODE = null;
		signIn();
		waitForUpgradeDialog();
	}

	/** Shows the dialog offering version 2 (the market-2.apk of the stand-in) on the given screen. */
	private static Dialog offer(Activity activity, UpgradeState state) {
		VersionUpgradeUtils.VersionUpgradeInfo info = new VersionUpgradeUtils.VersionUpgradeInfo();
		info.setVersionCode("2");
		info.setAppDownloadUrl("http://m.university.example/cyveno/files/market-2.apk");
		// 153,600 bytes is 153600 / 1,048,576 ≈ 0.146 MB, shown as "0.15 MB" in the message
		// checked below.
		info.setFileSize(153600);
		info.setUpgradeState(state);
		Dialog before = ShadowDialog.getLatestDialog();
		new VersionUpgradeUtils(activity, info, null).upgrade();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No waiting happens here, so upgrade() must show the dialog before it returns.
		assertTrue(dialog != before && dialog.isShowing());
		assertEquals("发现新版本：2\n大小：0.15 MB\n\n升级到最新版本吗？", dialogMessage(dialog));
		return dialog;
	}

	private static Activity screen() {
		return Robolectric.buildActivity(AboutmeActivity.class).setup().get();
	}

	private static String button(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void laterOrBackKeepsAppButForcedCancelOrBackQuits() {
		Activity activity = screen();
		Dialog dialog = offer(activity, UpgradeState.SUGGEST_UPGRADE);
		assertEquals("下次再说", button(dialog, R.id.common_dialog_ok_cancel_cancel_btn));
		dialog.findViewById(R.id.common_dialog_ok_cancel_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		dialog = offer(activity, UpgradeState.SUGGEST_UPGRADE);
		back(dialog);
		assertFalse(dialog.isShowing());
		// Gives any delayed action a second to happen, then checks that nothing did: no finish, no
		// progress dialog, no started activity.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(shadowOf(activity).getNextStartedActivity());

		dialog = offer(activity, UpgradeState.FORCE_UPGRADE);
		assertEquals("立即升级", button(dialog, R.id.common_dialog_ok_cancel_ok_btn));
		assertEquals("退出应用", button(dialog, R.id.common_dialog_ok_cancel_cancel_btn));
		// On a forced upgrade, the cancel button finishes the activity.
		dialog.findViewById(R.id.common_dialog_ok_cancel_cancel_btn).performClick();
		assertTrue(activity.isFinishing());

		// A new screen is needed because the previous one is already finishing.
		activity = screen();
		back(offer(activity, UpgradeState.FORCE_UPGRADE));
		assertTrue(activity.isFinishing());
	}

	private static void back(Dialog dialog) {
		// A full press is a down event followed by an up event.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Robolectric's key dispatch stops short of the dialog's own BACK handling
		if (dialog.isShowing()) {
			dialog.onBackPressed();
		}
	}

	@Test
	public void upgradeNowDownloadsWithProgressThenInstalls() {
		Activity activity = screen();
		offer(activity, UpgradeState.SUGGEST_UPGRADE).findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		// The install intent only starts after the download ends, and by then the progress dialog
		// shows 100.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is saved as temp.apk, at the size the offer gave.
		assertTrue(install.getData().getPath().endsWith("temp.apk"));
		assertEquals(153600, new File(install.getData().getPath()).length());
	}

	@Test
	public void noStorageShowsFailureThenForcedUpgradeQuits() {
		Activity activity = screen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Dialog offer = offer(activity, UpgradeState.FORCE_UPGRADE);
		offer.findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		// The failure dialog is found as the first one newer than the offer.
		Dialog failure = waitForDialog(offer);
		assertEquals("升级失败，请确认是否安装SD卡或SD卡是否还有剩余存储空间", dialogMessage(failure));
		// The failure dialog has a single OK button. Because the upgrade was forced, pressing it
		// finishes the screen and nothing is installed.
		failure.findViewById(R.id.common_dialog_ok_ok).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
