/*
 * Checks how DataParserHelper turns JSON arrays into App and Feedback lists. Missing, JSON null,
 * the text "null" in either case, and blank strings all become "", and missing numbers become 0. A
 * null or empty array gives an empty list. One app without the fields its extension needs makes
 * the whole list fail. A feedback submit time in milliseconds becomes a yyyy-MM-dd string, and 0
 * or no time leaves it null.
 */
package com.cyveno.client.market.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyveno.client.market.model.App;
import com.cyveno.client.market.model.Feedback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParserHelperTest {

	@Test
	public void appsDefaultMissingOrNullFieldsAndEmptyInputGivesEmptyList() throws JSONException {
		// shortmemo is the text "null", appdev is blank, memo is JSON null, and the icon and level
		// keys are absent. The assertions show each one defaulting to "" or 0.
		List<App> apps = DataParserHelper.parseAppList(new JSONArray("[{\"id\":7,\"name\":\"课程表\",\"shortmemo\":\"null\","
				+ "\"appdev\":\"  \",\"catalog\":{\"title\":\"学习工具\"},\"extension\":{\"packageName\":\"p.q\","
				+ "\"versionCode\":21,\"fileSize\":61440,\"memo\":null}}]"));
		App app = apps.get(0);
		assertEquals(7, app.getId());
		assertEquals("课程表", app.getTitle());
		assertEquals("", app.getShortmemo());
		assertEquals("", app.getDev());
		assertEquals("学习工具", app.getCatalogName());
		assertEquals("p.q", app.getPackageName());
		assertEquals(21, app.getVersionCode());
		assertEquals(61440, app.getFileSize());
		assertEquals("", app.getMemo());
		assertEquals("", app.getIconUrl());
		assertEquals(0, app.getAvgLevel());
		// Both null and an empty array give an empty list, not an exception.
		assertTrue(DataParserHelper.parseAppList(null).isEmpty());
		assertTrue(DataParserHelper.parseAppList(new JSONArray()).isEmpty());
	}

	@Test
	public void appWithoutExtensionFailsTheWholeList() {
		// The first app's extension is empty, so the parse throws and the valid second app is not
		// returned either.
		assertThrows(JSONException.class, () -> DataParserHelper.parseAppList(
				new JSONArray("[{\"id\":1,\"extension\":{}},{\"id\":2,\"name\":\"x\"}]")));
	}

	@Test
	public void feedbackTimeInMillisBecomesDateAndZeroOrMissingLeavesItUnset() throws JSONException {
		// 2024-05-02 12:00 UTC is 2024-05-02 in every time zone within 12 hours of UTC
		List<Feedback> list = DataParserHelper.parseFeedbackList(new JSONArray("[{\"id\":3,\"feedName\":\"张三\","
				+ "\"feedLevel\":4,\"submitTime\":1714651200000},{\"id\":4,\"submitTime\":0},{\"feedinfo\":\"NULL\"}]"));
		assertEquals("2024-05-02", list.get(0).getSubmitTime());
		assertEquals("张三", list.get(0).getFeedName());
		assertEquals(Integer.valueOf(4), list.get(0).getFeedLevel());
		// A submitTime of 0 is handled the same as a missing one: both leave the time null.
		assertNull(list.get(1).getSubmitTime());
		assertNull(list.get(2).getSubmitTime());
		// "NULL" in capitals is also read as empty, and the missing id becomes 0.
		assertEquals("", list.get(2).getFeedinfo());
		assertEquals(Integer.valueOf(0), list.get(2).getId());
		assertTrue(DataParserHelper.parseFeedbackList(null).isEmpty());
	}
}
