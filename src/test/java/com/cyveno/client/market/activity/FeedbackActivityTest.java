/*
 * Covers the comment screen for one app. A rating and at most 100 characters of text are checked
 * before submitting, and the remaining-character counter follows each edit. A successful submit
 * shows a thanks dialog that closes the screen. The submitted comment is then looked up through
 * AppDetailActivityTest's comments and row helpers, which tie this screen to the detail screen's
 * list.
 */
package com.cyveno.client.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends MarketTestSupport {

	/**
	 * Builds the screen for the given app id and runs it to resumed.
	 */
	private static FeedbackActivity open(int appId) {
		return Robolectric.buildActivity(FeedbackActivity.class,
				new Intent(context(), FeedbackActivity.class).putExtra("appId", appId)).setup().get();
	}

	private static String wordCount(FeedbackActivity feedback) {
		return AppDetailActivityTest.text(feedback, R.id.feedback_txt_word_count);
	}

	@Test
	public void starsAndTextAreSubmittedThenListedWithTheAppsComments() {
		signIn();
		FeedbackActivity feedback = open(105);
		assertEquals("还可以输入100个字", wordCount(feedback));
		// nanoTime makes the text unique, so the lookup below can only match this submission. The
		// five copies are cut to exactly 100 characters, the limit, so the counter drops to 0.
		String text = ("新闻推送及时" + System.nanoTime() + "，好评").repeat(5).substring(0, 100);
		type(feedback, R.id.feedback_txt_info, text);
		assertEquals("还可以输入0个字", wordCount(feedback));
		((RatingBar) feedback.findViewById(R.id.feedback_ratingbar)).setRating(4);
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		Dialog thanks = waitForDialog(ShadowDialog.getLatestDialog());
		assertEquals("评论数据提交成功，感谢您的参与！", dialogMessage(thanks));
		// The screen stays open until the thanks dialog is confirmed.
		assertFalse(feedback.isFinishing());
		thanks.findViewById(R.id.common_dialog_ok_ok).performClick();
		assertTrue(feedback.isFinishing());

		ListView list = AppDetailActivityTest.comments(AppDetailActivityTest.open(105));
		String rows = "";
		for (int i = 0; i < list.getCount(); i++) {
			rows += AppDetailActivityTest.row(list, i) + "\n";
		}
		// The row must carry the signed-in user's name, the unchanged text and 4 lit stars.
		assertTrue(rows, rows.contains("张三|" + text + "|4\n"));
	}

	@Test
	public void missingStarsEmptyOrTooLongTextIsRefused() {
		signIn();
		FeedbackActivity feedback = open(105);
		// Kept before any submit so the last check can show that none of the refused attempts
		// opened a dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		// There is text but no rating, so the rating check is the one that fails.
		type(feedback, R.id.feedback_txt_info, "很好用");
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		assertEquals("请轻划星形给个评分", ShadowToast.getTextOfLatestToast());

		((RatingBar) feedback.findViewById(R.id.feedback_ratingbar)).setRating(3);
		type(feedback, R.id.feedback_txt_info, "");
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		assertEquals("请输入评论的内容", ShadowToast.getTextOfLatestToast());

		// 101 characters leave -1 in the counter, so the counter is not capped at zero.
		type(feedback, R.id.feedback_txt_info, "好".repeat(101));
		assertEquals("还可以输入-1个字", wordCount(feedback));
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		assertEquals("评论内容不能超过100个字", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
