/*
 * Stand-in for the Android device that hosts the market client: it runs the app under Robolectric
 * against the market server stand-in. It starts MainTabActivity as the launcher does, starts each
 * activity the app asks for, hands a finished activity's result back to its caller, starts the
 * current tab's activity (Robolectric's TabHost only records tab specs), and prints the screen it
 * has reached. With -Dhost.user and -Dhost.password it types them into the sign-in screen.
 */
package com.cyveno.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.R;
import com.cyveno.client.market.activity.MainTabActivity;
import com.cyveno.stubs.market.MarketServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketHost {
	private static final long WAIT_MILLIS = 30000;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(MarketHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MarketServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, launcher).setup();
		say("started " + name(main.get()));

		// Robolectric only records an activity started for a result and does not launch it, unlike
		// a device, so the host reads the recorded request here and builds that activity itself.
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		main.pause().stop();
		ActivityController<? extends Activity> login = start(request.intent);
		Dialog shown = waitForDialog(null);
		if (shown != null) {
			say("dialog: " + dialogText(shown));
		}
		String user = System.getProperty("host.user", "");
		if (user.length() == 0) {
			say("reached " + name(login.get()) + "; give -Dhost.user and -Dhost.password to sign in");
			return;
		}
		((EditText) login.get().findViewById(R.id.login_et_code)).setText(user);
		((EditText) login.get().findViewById(R.id.login_et_pwd)).setText(System.getProperty("host.password", ""));
		login.get().findViewById(R.id.login_btn_login).performClick();
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		Dialog before = ShadowDialog.getLatestDialog();
		while (!login.get().isFinishing() && ShadowDialog.getLatestDialog() == before
				&& System.currentTimeMillis() < end) {
			idle();
		}
		if (!login.get().isFinishing()) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			say("still at " + name(login.get()) + (dialog != before ? ", dialog: " + dialogText(dialog) : ""));
			return;
		}
		ShadowActivity shadowLogin = shadowOf(login.get());
		login.pause().stop().destroy();
		main.restart();
		// An activity driven by a Robolectric ActivityController does not hand its result to the
		// caller when it finishes, unlike a device, where the system calls the caller's
		// onActivityResult. The host therefore reads the code and intent the sign-in screen set
		// and passes them in here.
		shadowOf(main.get()).receiveResult(request.intent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		main.resume();
		say("signed in as " + GlobalConfig.LOGIN_USER.getName() + " (" + GlobalConfig.LOGIN_USER.getCode() + ")");

		Intent tab = shadowOf(shadowOf(((TabActivity) main.get()).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> home = start(tab);
		end = System.currentTimeMillis() + WAIT_MILLIS;
		while (System.currentTimeMillis() < end && ((android.widget.AdapterView<?>) home.get().findViewById(R.id.home_gridview_new)).getCount() == 0) {
			idle();
		}
		say("reached " + name(home.get()) + ", newest apps: "
				+ ((android.widget.AdapterView<?>) home.get().findViewById(R.id.home_gridview_new)).getCount());
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		say("started " + name(controller.get()));
		return controller;
	}

	private Dialog waitForDialog(Dialog before) {
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private String dialogText(Dialog dialog) {
		TextView message = (TextView) dialog.findViewById(R.id.common_dialog_ok_cancel_message);
		if (message == null) {
			message = (TextView) dialog.findViewById(R.id.common_dialog_ok_message);
		}
		return message == null ? dialog.toString() : message.getText().toString().replace('\n', ' ');
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String name(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	private static void say(String line) {
		System.out.println("[host] " + line);
	}
}
