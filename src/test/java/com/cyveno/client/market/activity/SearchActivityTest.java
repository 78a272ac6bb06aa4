/*
 * Drives the search screen end to end under Robolectric. The first test opens search from the
 * top-list screen's right topbar button, runs a keyword query, and taps the one result to start
 * the detail screen with that app's id. The second test checks the toasts for a blank keyword and
 * for a keyword that matches nothing. Both tests sign in first and use waitFor to poll until the
 * asynchronous answer has arrived.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends MarketTestSupport {

	@Test
	public void topbarButtonOpensSearchThatFindsAndOpensApps() {
		signIn();
		TopNActivity topn = Robolectric.buildActivity(TopNActivity.class).setup().get();
		View right = topn.findViewById(R.id.topbar_btn_right);
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		// getNextStartedActivity hands back the intent the click started, so the search screen
		// below is built from that exact intent.
		Intent intent = shadowOf(topn).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		type(search, R.id.search_txt_keyword, "图书");
		search.findViewById(R.id.search_btn_search).performClick();
		ListView list = search.findViewById(R.id.search_list);
		// The list gets its adapter only when the search answer arrives, so polling for a non-null
		// adapter waits out the request.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row, and that row is then passed as
		// the tapped view.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("图书馆", ((TextView) row.findViewById(R.id.search_txt_title)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		// 0 is the fallback for an absent extra, so this check fails on a missing id as well as on
		// a wrong one.
		assertEquals(103, detail.getIntExtra("appId", 0));
	}

	@Test
	public void blankOrUnmatchedKeywordToasts() {
		signIn();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Whitespace alone counts as blank, and the toast is read with no wait, so it must be
		// shown at once, before any request.
		type(search, R.id.search_txt_keyword, "  ");
		search.findViewById(R.id.search_btn_search).performClick();
		assertEquals("请输入应用的名称或描述的关键字信息", ShadowToast.getTextOfLatestToast());

		type(search, R.id.search_txt_keyword, "不存在的应用qwerty");
		search.findViewById(R.id.search_btn_search).performClick();
		// An unmatched keyword is answered asynchronously, so the toast is polled for; the list
		// keeps an adapter, but it is empty.
		waitFor(() -> "没有搜索到指定的内容".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) search.findViewById(R.id.search_list)).getAdapter().getCount());
	}
}
