/*
 * Checks the top-list screen: it opens on the newest list, switches to the hottest list and back,
 * and starts the detail screen for a tapped row. The newest order is fixed, so it is compared to a
 * constant. The hottest order changes as apps are downloaded, so it is compared to what the server
 * returns at that moment, fetched directly by serverHottest.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopNActivityTest extends MarketTestSupport {
	/**
	 * NEWEST_IDS holds, at each index, the app id for the title at the same index in NEWEST. For
	 * example "图书馆" is at index 4 and maps to 103, the same id the search test expects.
	 */
	private static final List<String> NEWEST = Arrays.asList("校园新闻", "课程表", "通讯录", "校园邮箱", "图书馆", "一卡通");
	private static final int[] NEWEST_IDS = { 105, 102, 106, 101, 103, 104 };

	@Test
	public void togglesNewestAndHottestAndOpensTheTappedApp() throws Exception {
		signIn();
		TopNActivity topn = Robolectric.buildActivity(TopNActivity.class).setup().get();
		ListView list = topn.findViewById(R.id.topn_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(NEWEST, titles(list, R.id.topn_txt_title));

		topn.findViewById(R.id.topn_btn_hot).performClick();
		// This wait ends only once the list no longer matches the newest order, so it relies on
		// the hottest order being different.
		waitFor(() -> !titles(list, R.id.topn_txt_title).equals(NEWEST));
		List<String> hot = titles(list, R.id.topn_txt_title);
		// downloads by other runs move the hot order, so it is checked against the server's answer
		assertEquals(serverHottest(), hot);

		// Taps the second row. Its expected id is found through its title, because its position in
		// the hot list is not fixed.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent detail = shadowOf(topn).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(NEWEST_IDS[NEWEST.indexOf(hot.get(1))], detail.getIntExtra("appId", 0));

		topn.findViewById(R.id.topn_btn_new).performClick();
		// The newest button must bring back exactly the original order.
		waitFor(() -> titles(list, R.id.topn_txt_title).equals(NEWEST));
	}

	/**
	 * Reads the hottest list with a plain URL stream, outside the app's request code, and returns
	 * the "name" of each entry under retdata.data in server order. The stream is closed by the
	 * try-with-resources block.
	 */
	private static List<String> serverHottest() throws Exception {
		List<String> names = new ArrayList<>();
		try (InputStream in = new URL(GlobalConfig.SERVER_DOMAIN + GlobalConfig.URL_TOPN_HOT).openStream()) {
			JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("retdata").getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				names.add(data.getJSONObject(i).getString("name"));
			}
		}
		return names;
	}
}
