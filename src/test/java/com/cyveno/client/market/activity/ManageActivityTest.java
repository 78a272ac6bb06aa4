/*
 * Checks the manage tab, which lists only installed packages that the data set knows. It marks
 * apps with a newer version, asks before uninstalling, and opens an app's detail on tap. Rows are
 * built straight from the adapter, so their views can be clicked without a laid-out list.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest extends MarketTestSupport {

	@Test
	public void listsKnownInstalledAppsMarksNewVersionUninstallsAndOpensDetail() {
		installPackage("com.example.campus.mail", 12);
		installPackage("com.example.campus.timetable", 20);
		// The data set doesn't know this package, so it is left out of the list.
		installPackage("org.example.unknown", 1);
		signIn();
		ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
		ListView list = manage.findViewById(R.id.manage_list);
		waitFor(() -> list.getAdapter() != null);
		List<View> rows = rows(list);
		assertEquals(Arrays.asList("课程表", "校园邮箱"), titles(list, R.id.manage_txt_title));
		// Timetable at version 20 gets the new-version mark, while mail at 12 does not.
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.manage_txt_new_version).getVisibility());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.manage_txt_new_version).getVisibility());

		Dialog before = ShadowDialog.getLatestDialog();
		rows.get(0).findViewById(R.id.manage_btn_remove).performClick();
		Dialog confirm = waitForDialog(before);
		assertEquals("确定卸载当前APP吗？", dialogMessage(confirm));
		// Confirming starts the system uninstall for the row's package and removes the row from
		// the list at once, without waiting for the package to go.
		confirm.findViewById(R.id.common_dialog_ok_cancel_ok_btn).performClick();
		Intent uninstall = shadowOf(manage).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.campus.timetable", uninstall.getDataString());
		assertEquals(Arrays.asList("校园邮箱"), titles(list, R.id.manage_txt_title));

		// Rows are rebuilt after the removal, so position 0 is now mail, app 101.
		list.performItemClick(rows(list).get(0), 0, 0);
		Intent detail = shadowOf(manage).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, detail.getIntExtra("appId", 0));
	}

	/**
	 * Null convert views make the adapter inflate each row anew, so every call returns fresh
	 * views.
	 */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}
}
