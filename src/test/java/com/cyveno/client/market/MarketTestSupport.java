/*
 * Base class for Robolectric tests. Before each test it starts MarketServer, clears the signed-in
 * user, and sets up the device so the app's network and storage checks pass. Its helpers drive the
 * real screens and then wait on the main looper, because the app's background work reports back
 * through Handlers on that looper. The dialog helpers read the view ids of MessageDialog's two
 * layouts, and titles reads rows the way a list's adapter binds them.
 */
package com.cyveno.client.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.client.market.activity.LoginActivity;
import com.cyveno.client.market.model.Guest;
import com.cyveno.stubs.market.MarketServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared set-up of the tests: the market stand-in, a device as the app expects one (wifi,
 * mounted storage with room), no signed-in user, and helpers that drive the app's own screens.
 */
public abstract class MarketTestSupport {
	/**
	 * The credentials that signIn types into the sign-in screen.
	 */
	public static final String USER = "zhangsan";
	public static final String PASSWORD = "123456";

	@Before
	public void setUpDevice() {
		MarketServer.start();
		// Clearing the global user keeps one test's sign-in from leaking into the next, so
		// signIn's return value reflects only the current test.
		GlobalConfig.LOGIN_USER = null;
		// Making wifi the active type makes NetworkUtil.isDefaultWap false, so connections go
		// direct without a proxy.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path ends with a slash because it must equal the string Utily.getSDPath passes to
		// StatFs. The large number of available blocks makes checkSDStorageAvailable pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath() + "/",
				100000, 100000, 100000);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked connected and available, so isDefaultWifi is true when type is
		// TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Installs a package as the device has it, with a launcher activity. */
	protected static void installPackage(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		// A new ApplicationInfo has flags 0, so the package is not FLAG_SYSTEM and appears in
		// queryInstalledPackages even when system apps are excluded.
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(context().getPackageManager()).installPackage(info);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = packageName;
		resolve.activityInfo.name = packageName + ".MainActivity";
		// The launcher-category entry gives the package manager an activity to return when
		// launchApk asks for the package's launch intent.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(launch, resolve);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idling runs the messages already posted to the main looper, such as Handler status
			// messages from worker threads. The short sleep gives those threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs any messages posted together with the change that satisfied the
		// condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog shown after the given one and returns it. */
	protected static Dialog waitForDialog(Dialog before) {
		// Comparing against before skips a dialog that was already the latest, so the wait ends
		// only on a new dialog that is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The message of a MessageDialog. */
	protected static String dialogMessage(Dialog dialog) {
		// Tries the OK-only layout's id first and then the OK/Cancel one, since a MessageDialog
		// uses one of those two layouts.
		TextView message = (TextView) dialog.findViewById(R.id.common_dialog_ok_message);
		if (message == null) {
			message = (TextView) dialog.findViewById(R.id.common_dialog_ok_cancel_message);
		}
		return message.getText().toString();
	}

	/** Waits for the upgrade dialog that the sign-in screen's own check shows. */
	protected static void waitForUpgradeDialog() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.findViewById(R.id.common_dialog_ok_cancel_message) != null));
	}

	/** The text of each row's titleId view, as the list's adapter binds them. */
	protected static List<String> titles(AdapterView<?> list, int titleId) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as convertView makes the adapter inflate a new row for each position,
			// so no recycled row is read.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText().toString());
		}
		return titles;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Signs in through the sign-in screen, as the user does. */
	protected static Guest signIn() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		type(login.get(), R.id.login_et_code, USER);
		type(login.get(), R.id.login_et_pwd, PASSWORD);
		login.get().findViewById(R.id.login_btn_login).performClick();
		// The wait ends once the sign-in activity is finishing, and the user is then read from
		// GlobalConfig.LOGIN_USER.
		waitFor(() -> login.get().isFinishing());
		return GlobalConfig.LOGIN_USER;
	}
}
