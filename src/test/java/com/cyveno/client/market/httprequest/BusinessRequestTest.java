/*
 * Checks BusinessRequest against the live upgrade endpoint. The callback runs on the main looper.
 * The caller's parameter list gets the version code and name, a device "imei" and, once signed in,
 * the user's "gid" and "code". A non-200 answer or a connection failure gives FAIL with a null
 * body, and a cancelled request never answers. request() records each answer with the thread it
 * arrived on, answer(n) polls until exactly n answers exist, and sent() flattens the parameters
 * into a map for lookup.
 */
package com.cyveno.client.market.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.GlobalConfig.BusinessRequestCode;
import com.cyveno.client.market.MarketTestSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessRequestTest extends MarketTestSupport {
	private static final String UPGRADE = GlobalConfig.SERVER_DOMAIN + GlobalConfig.URL_CHECK_UPGRADE;
	/**
	 * Each entry is {error, request code, body string, calling thread}.
	 */
	private final List<Object[]> answers = new ArrayList<>();

	/**
	 * The test reads the params list after this call, so any fields the request adds to it can be
	 * checked.
	 */
	private BusinessRequest request(BusinessRequestCode code, String url, List<NameValuePair> params) {
		BusinessRequest request = new BusinessRequest();
		request.request((error, id, data) -> answers.add(new Object[] { error, id, data, Thread.currentThread() }),
				code, url, params);
		return request;
	}

	/**
	 * Polls until exactly count answers exist and returns the last one.
	 */
	private Object[] answer(int count) {
		waitFor(() -> answers.size() == count);
		return answers.get(count - 1);
	}

	/**
	 * Duplicate names keep the last value put.
	 */
	private static Map<String, String> sent(List<NameValuePair> params) {
		Map<String, String> map = new HashMap<>();
		for (NameValuePair pair : params) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	@Test
	public void answersOnMainLooperWithDeviceVersionAndUser() throws Exception {
		// With both cached values cleared, the request fills them from the package, giving "1" and
		// "1.0".
		GlobalConfig.VERSION_CODE = null;
		GlobalConfig.VERSION_NAME = null;
		List<NameValuePair> params = new ArrayList<>();
		request(BusinessRequestCode.REQUEST_CHECK_UPGRADE, UPGRADE, params);
		Object[] answer = answer(1);
		assertEquals(BusinessRequestError.SUCCESS, answer[0]);
		assertEquals(BusinessRequestCode.REQUEST_CHECK_UPGRADE, answer[1]);
		assertEquals(Looper.getMainLooper().getThread(), answer[3]);
		assertEquals(0, new JSONObject((String) answer[2]).getInt("retcode"));
		Map<String, String> sent = sent(params);
		assertEquals("1", sent.get("versionCode"));
		assertEquals("1.0", sent.get("versionName"));
		assertTrue(sent.containsKey("imei"));
		// Before sign-in, no "gid" is sent.
		assertFalse(sent.containsKey("gid"));

		signIn();
		params = new ArrayList<>();
		// The answer echoes the request code it was given, whatever URL was used.
		request(BusinessRequestCode.REQUEST_HOME, UPGRADE, params);
		assertEquals(BusinessRequestCode.REQUEST_HOME, answer(2)[1]);
		assertEquals("g1001", sent(params).get("gid"));
		assertEquals("20230001", sent(params).get("code"));

		// A cached version code of 2 is sent as is and answered with retcode -2. A null params
		// list is accepted, and the finally block restores the shared value even if the check
		// fails.
		GlobalConfig.VERSION_CODE = 2;
		try {
			request(BusinessRequestCode.REQUEST_CHECK_UPGRADE, UPGRADE, null);
			assertEquals(-2, new JSONObject((String) answer(3)[2]).getInt("retcode"));
		} finally {
			GlobalConfig.VERSION_CODE = null;
		}
	}

	@Test
	public void failsWithNullBodyWhenServerNeverAnswers200() {
		// One URL gets a non-200 answer and the other has no listener on its port; both must fail
		// with a null body.
		request(BusinessRequestCode.REQUEST_APP_LIST, GlobalConfig.SERVER_IP + "/cyveno/files/none", null);
		request(BusinessRequestCode.REQUEST_APP_LIST, "http://localhost:9/x", null);
		answer(2);
		for (Object[] answer : answers) {
			assertEquals(BusinessRequestError.FAIL, answer[0]);
			assertEquals(BusinessRequestCode.REQUEST_APP_LIST, answer[1]);
			assertNull(answer[2]);
		}
	}

	@Test
	public void canceledRequestNeverAnswers() throws InterruptedException {
		request(BusinessRequestCode.REQUEST_HOME, UPGRADE, null).cancel();
		request(BusinessRequestCode.REQUEST_LOGIN, UPGRADE, null);
		answer(1);
		// Runs the main looper for about 500 ms, so that a late answer from the cancelled request
		// would be delivered and counted.
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, answers.size());
		assertEquals(BusinessRequestCode.REQUEST_LOGIN, answers.get(0)[1]);
	}
}
