/*
 * Checks the catalog tab and a catalog's app list against the test data set. Catalogs come in show
 * order, and tapping one starts ClassifyAppActivity with that catalog's id. That screen's list in
 * turn opens the app detail for the tapped app. Adapters are set only once the data arrives, so
 * each test waits for a non-null adapter before reading titles.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassifyActivityTest extends MarketTestSupport {

	@Test
	public void listsCatalogsByShowOrderAndOpensTheTappedOne() {
		signIn();
		ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
		ListView list = classify.findViewById(R.id.classify_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("办公通讯", "学习工具", "校园生活", "娱乐休闲"), titles(list, R.id.classify_list_txt_title));

		// Tapping position 1 must pass catalogId 1, so the catalog at that position has id 1 in
		// the data set.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent next = shadowOf(classify).getNextStartedActivity();
		assertEquals(ClassifyAppActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("catalogId", 0));
	}

	@Test
	public void catalogAppsOpenDetailAndEmptyCatalogToasts() {
		signIn();
		// ClassifyAppActivity takes the catalog to list from the catalogId extra.
		ClassifyAppActivity apps = Robolectric.buildActivity(ClassifyAppActivity.class,
				new Intent().putExtra("catalogId", 1)).setup().get();
		ListView list = apps.findViewById(R.id.topn_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("课程表", "图书馆"), titles(list, R.id.classify_app_txt_title));
		// The second app in catalog 1 has id 103, which the tap must pass on as appId.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent detail = shadowOf(apps).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, detail.getIntExtra("appId", 0));

		ClassifyAppActivity empty = Robolectric.buildActivity(ClassifyAppActivity.class,
				new Intent().putExtra("catalogId", 4)).setup().get();
		// Catalog 4 has no apps, so the screen toasts and sets an adapter with zero rows rather
		// than leaving it null.
		waitFor(() -> "分类下无内容".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) empty.findViewById(R.id.topn_list)).getAdapter().getCount());
	}
}
