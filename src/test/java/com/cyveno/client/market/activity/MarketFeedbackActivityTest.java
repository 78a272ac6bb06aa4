/*
 * Follows the market feedback path from the settings tab. The settings row starts
 * MarketFeedbackActivity, which allows at most 500 characters and refuses empty or longer text
 * with a toast. On success it shows a thanks dialog that closes the screen once confirmed.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketFeedbackActivityTest extends MarketTestSupport {

	@Test
	public void feedbackFromSettingsChecksLengthThenThanksAndCloses() {
		GlobalConfig.VERSION_CODE = null;
		signIn();
		// The upgrade dialog is waited out first, so the later wait for the thanks dialog starts
		// after it.
		waitForUpgradeDialog();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_layout_feedback).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(MarketFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent that settings started, so any extras it carries
		// are kept.
		MarketFeedbackActivity feedback = Robolectric.buildActivity(MarketFeedbackActivity.class, intent).setup().get();
		TextView count = feedback.findViewById(R.id.market_feedback_txt_word_count);
		assertEquals("还可以输入500个字", count.getText().toString());

		feedback.findViewById(R.id.market_feedback_btn_submit).performClick();
		assertEquals("请输入建议反馈的内容", ShadowToast.getTextOfLatestToast());

		// The prefix plus 500 full stops is always longer than 500 characters, so the cut gives
		// exactly the limit. nanoTime keeps each run's text distinct.
		String text = ("市场反馈" + System.nanoTime() + "。".repeat(500)).substring(0, 500);
		// One extra character takes the text to 501 characters and the counter to -1, so the
		// submit is refused.
		type(feedback, R.id.market_feedback_txt_info, text + "多");
		assertEquals("还可以输入-1个字", count.getText().toString());
		feedback.findViewById(R.id.market_feedback_btn_submit).performClick();
		assertEquals("建议反馈内容不能超过500个字", ShadowToast.getTextOfLatestToast());

		type(feedback, R.id.market_feedback_txt_info, text);
		assertEquals("还可以输入0个字", count.getText().toString());
		feedback.findViewById(R.id.market_feedback_btn_submit).performClick();
		Dialog thanks = waitForDialog(ShadowDialog.getLatestDialog());
		assertEquals("建议反馈提交成功，感谢您的参与！", dialogMessage(thanks));
		// The screen stays open until the thanks dialog is confirmed.
		assertFalse(feedback.isFinishing());
		thanks.findViewById(R.id.common_dialog_ok_ok).performClick();
		assertTrue(feedback.isFinishing());
	}
}
