/*
 * Drives the app detail screen through Robolectric against the test data set. It opens the screen
 * for an app id, reads its texts and star images, opens the comments tab, and follows downloads
 * and launches through the intents the activity starts. start is the entry point that the other
 * helpers and FeedbackActivityTest build on. It returns only once the name field is filled, which
 * is how every test knows the detail request has answered. Each test signs in first, and installs
 * packages before opening the screen whenever the buttons depend on what is installed.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;
import com.cyveno.client.market.model.Guest;
import com.cyveno.client.market.util.Encrypt;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest extends MarketTestSupport {

	/**
	 * Same as start, for callers that never drive the lifecycle again.
	 */
	static AppDetailActivity open(int appId) {
		return start(appId).get();
	}

	/**
	 * setup() runs the activity through create, start and resume. The name text stays empty until
	 * the detail data arrives, so waiting for a non-empty name keeps later assertions from reading
	 * blank views.
	 */
	static ActivityController<AppDetailActivity> start(int appId) {
		ActivityController<AppDetailActivity> detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent(context(), AppDetailActivity.class).putExtra("appId", appId)).setup();
		waitFor(() -> text(detail.get(), R.id.app_txt_name).length() > 0);
		return detail;
	}

	/** Opens the comments tab and returns its list once the feedbacks request has answered. */
	static ListView comments(AppDetailActivity detail) {
		// The click starts the feedbacks request and shows a loading dialog. That dialog is
		// fetched right after the click so the wait watches it, and its closing marks the list as
		// filled.
		detail.findViewById(R.id.app_txt_feedback).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return detail.findViewById(R.id.app_detail_feedback_list);
	}

	/** The texts of a comments row: author, text and lit stars. */
	static String row(ListView list, int position) {
		// Passing null as the convert view makes the adapter inflate a fresh row, so the row can
		// be read without the list being laid out.
		View row = list.getAdapter().getView(position, null, list);
		// A level 4 comment thus reads author|text|4.
		return text(row, R.id.app_detail_feedback_txt_auther) + "|" + text(row, R.id.app_detail_feedback_txt_memo) + "|"
				+ litStars(row, R.drawable.level_star_yellow, R.id.app_detail_feedback_img_start_1, R.id.app_detail_feedback_img_start_2,
						R.id.app_detail_feedback_img_start_3, R.id.app_detail_feedback_img_start_4, R.id.app_detail_feedback_img_start_5);
	}

	/**
	 * Counts the image views among ids whose drawable was created from the lit resource. A star
	 * showing any other drawable adds nothing, so the result ranges from 0 to ids.length.
	 */
	static int litStars(View view, int lit, int... ids) {
		int count = 0;
		for (int id : ids) {
			count += shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId() == lit ? 1 : 0;
		}
		return count;
	}

	static String text(View view, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searching from the decor view reaches every view in the window, including views inside
		// tab content.
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void showsTheAppAndItsComments() {
		signIn();
		AppDetailActivity mail = open(101);
		assertEquals("校园邮箱", text(mail, R.id.app_txt_name));
		assertEquals("随时收发校园邮件", text(mail, R.id.app_txt_shortmemo));
		assertEquals("大小：0.29 MB", text(mail, R.id.app_txt_size));
		assertEquals("1.2.0", text(mail, R.id.app_txt_version_name));
		assertEquals("信息中心", text(mail, R.id.app_txt_appdev));
		assertEquals("Android 2.2 及以上", text(mail, R.id.app_txt_run_require));
		assertEquals("办公通讯", text(mail, R.id.app_txt_catalog));
		// App 101's package is not installed in this test, so only the download button shows.
		assertEquals(View.VISIBLE, mail.findViewById(R.id.app_btn_down).getVisibility());
		assertEquals(View.GONE, mail.findViewById(R.id.app_btn_open).getVisibility());

		ListView list = comments(mail);
		// the two comments of the data set, levels 4 and 3, round to 4 stars
		assertEquals(4, litStars(mail.getWindow().getDecorView(), R.drawable.level_star_yellow_mid, R.id.app_detail_feedback_img_start1,
				R.id.app_detail_feedback_img_start2, R.id.app_detail_feedback_img_start3, R.id.app_detail_feedback_img_start4,
				R.id.app_detail_feedback_img_start5));
		// Rows are joined with newlines and checked with contains, so the order of the comments
		// doesn't matter, and the joined text appears in any failure message.
		String rows = "";
		for (int i = 0; i < list.getCount(); i++) {
			rows += row(list, i) + "\n";
		}
		assertTrue(rows, rows.contains("李四|收邮件很快，附件预览好用。|4\n"));
		assertTrue(rows, rows.contains("张三|偶尔同步慢，整体不错。|3\n"));
		assertEquals(View.GONE, mail.findViewById(R.id.app_detail_feedback_layout_nodata).getVisibility());

		// App 106 has no comments, so its list is empty and the no-data layout shows in its place.
		AppDetailActivity contacts = open(106);
		assertEquals(0, comments(contacts).getCount());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.app_detail_feedback_layout_nodata).getVisibility());
	}

	@Test
	public void downloadOnWifiShowsProgressAndEndsInInstallIntent() {
		signIn();
		ActivityController<AppDetailActivity> controller = start(102);
		AppDetailActivity detail = controller.get();
		// The network is left at its default here, so the click starts downloading without asking.
		detail.findViewById(R.id.app_btn_down).performClick();
		Intent install = waitForInstall(detail);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file lands in the download folder of external storage and is 61440 bytes long.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), apk.getParentFile());
		assertEquals(61440, apk.length());
		assertEquals(100, ((ProgressBar) detail.findViewById(R.id.app_detail_probar)).getProgress());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_detail_txt_percent).getVisibility());
		assertEquals("100%", text(detail, R.id.app_detail_txt_percent));

		// Installing the package alone changes nothing on screen. Pausing and resuming makes the
		// activity check installed packages again, after which open replaces download.
		installPackage("com.example.campus.timetable", 21);
		controller.pause().resume();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_btn_open).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.app_btn_down).getVisibility());
	}

	@Test
	public void downloadOnMobileNetworkAsksFirst() {
		signIn();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		AppDetailActivity detail = open(102);
		// The latest dialog before the click is kept as the reference, so waitForDialog returns
		// the confirmation that appears after it rather than this older dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		detail.findViewById(R.id.app_btn_down).performClick();
		Dialog confirm = waitForDialog(loading);
		assertEquals("将使用移动网络下载，需要消耗较大流量，请确认", dialogMessage(confirm));
		// Cancelling leaves the progress bar hidden, showing that no download started.
		confirm.findViewById(R.id.common_dialog_ok_cancel_cancel_btn).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.app_detail_probar).getVisibility());

		detail.findViewById(R.id.app_btn_down).performClick();
		// A second click brings up a new confirmation, and accepting it runs the download through
		// to the install intent.
		waitForDialog(confirm).findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		waitForInstall(detail);
	}

	@Test
	public void installedAppOpensWithTheUsersParametersAndANewToken() {
		// Both packages are installed before the screen opens, so its first button state already
		// reflects them.
		installPackage("com.example.campus.timetable", 21);
		installPackage("com.example.campus.mail", 11);
		Guest user = signIn();
		AppDetailActivity timetable = open(102);
		// Timetable installed at version 21 shows neither download nor upgrade, only open.
		assertEquals(View.GONE, timetable.findViewById(R.id.app_btn_down).getVisibility());
		assertEquals(View.GONE, timetable.findViewById(R.id.app_btn_upgrade).getVisibility());
		assertEquals(View.VISIBLE, timetable.findViewById(R.id.app_btn_open).getVisibility());
		timetable.findViewById(R.id.app_btn_open).performClick();
		// A one-element array lets the lambda store the intent it polls.
		Intent[] launch = new Intent[1];
		waitFor(() -> (launch[0] = shadowOf(timetable).getNextStartedActivity()) != null);
		assertEquals("com.example.campus.timetable", launch[0].getComponent().getPackageName());
		assertEquals("g1001", launch[0].getStringExtra("gid"));
		assertEquals("张三", launch[0].getStringExtra("name"));
		assertEquals("20230001", launch[0].getStringExtra("code"));
		// The launch token must decrypt to the first three fields of the sign-in token, followed
		// by the app's auth code, its key and the user's code. The token is therefore rebuilt for
		// the launched app, not passed on as is.
		String[] login = Encrypt.decrypt(user.getToken(), null).split(",");
		assertEquals(login[0] + "," + login[1] + "," + login[2] + ",AUTH-TIME-21C9,key-timetable-02,20230001",
				Encrypt.decrypt(launch[0].getStringExtra("token"), null));

		AppDetailActivity mail = open(101);
		// Mail installed at version 11 gets both upgrade and open.
		assertEquals(View.VISIBLE, mail.findViewById(R.id.app_btn_upgrade).getVisibility());
		assertEquals(View.VISIBLE, mail.findViewById(R.id.app_btn_open).getVisibility());
	}

	@Test
	public void openAndUpgradeShowOnlyWhileTheAppsOwnPackageIsInstalled() {
		installPackage("com.example.campus.card", 30);
		installPackage("com.example.campus.news.widget", 1);
		signIn();
		ActivityController<AppDetailActivity> card = start(104);
		assertEquals(View.VISIBLE, card.get().findViewById(R.id.app_btn_open).getVisibility());
		assertEquals(View.VISIBLE, card.get().findViewById(R.id.app_btn_upgrade).getVisibility());
		// After the package is removed, pausing and resuming drops open and upgrade and brings
		// download back.
		shadowOf(context().getPackageManager()).deletePackage("com.example.campus.card");
		card.pause().resume();
		assertEquals(View.VISIBLE, card.get().findViewById(R.id.app_btn_down).getVisibility());
		assertEquals(View.GONE, card.get().findViewById(R.id.app_btn_open).getVisibility());
		assertEquals(View.GONE, card.get().findViewById(R.id.app_btn_upgrade).getVisibility());

		// App 105 still shows download while a package under a different name is installed, so
		// only the app's own package counts.
		assertEquals(View.VISIBLE, open(105).findViewById(R.id.app_btn_down).getVisibility());
	}

	@Test
	public void failedDetailLeavesCommentsAndDownloadUsable() {
		signIn();
		// start would wait forever for a name that never arrives for an unknown id, so this builds
		// the activity directly and waits for the message dialog instead.
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent(context(), AppDetailActivity.class).putExtra("appId", 999)).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_message) != null);
		assertEquals("加载APP数据失败。", dialogMessage(ShadowDialog.getLatestDialog()));
		// The comments still load, to an empty list, after the detail failure.
		assertEquals(0, comments(detail).getCount());
		detail.findViewById(R.id.app_btn_down).performClick();
		// With no detail loaded there is no download address, so the click only toasts.
		assertEquals("APP下载地址无效", ShadowToast.getTextOfLatestToast());
	}

	private static Intent waitForInstall(Activity activity) {
		// getNextStartedActivity removes each intent it returns, so every poll consumes one
		// started activity. Intents other than ACTION_VIEW are dropped, and polling goes on until
		// the install view intent turns up.
		Intent[] install = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
				install[0] = next;
			}
			return install[0] != null;
		});
		return install[0];
	}
}
