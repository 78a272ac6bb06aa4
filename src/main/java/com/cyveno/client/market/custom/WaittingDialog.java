/*
 * Wraps a ProgressDialog for blocking waits. Each show builds a new dialog, either a horizontal
 * bar with a title and a cancel button or a plain spinner. In both styles a back key press
 * dismisses the dialog and reports the cancel to a WaitCancelListener. setProgress writes a
 * percentage into both the bar and the message. dismiss and isShowing still work when show was
 * never called.
 */
package com.cyveno.client.market.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.cyveno.client.market.R;
import com.cyveno.client.market.listener.WaitCancelListener;

public class WaittingDialog {

	private ProgressDialog mWaittingDialog;
	
	public static final int STYLE_HORIZONTAL = 0; // 进度模式为显示进度信息模式
	
	public static final int STYLE_SPINNER = 1;// 进度模式为不显示进度信息模式

	private Activity mContext;
	
	public void show(final Activity context, final WaitCancelListener listener, int style) {
		mContext = context;
		mWaittingDialog = new ProgressDialog(context);
		if (style == STYLE_HORIZONTAL) {
			mWaittingDialog.setTitle(R.string.messagedialog_title);
			mWaittingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Only the horizontal style gets this button; in the spinner style the back key is the
			// only path to the listener.
			mWaittingDialog.setButton(context.getString(R.string.messagedialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onWaittingCancel();
							}
						}
					});
		} else {
			mWaittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mWaittingDialog.setMessage(context.getString(R.string.loading_text));
		mWaittingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mWaittingDialog.dismiss();
					if (listener != null) {
						listener.onWaittingCancel();
					}
				}
				// Returning false lets the dialog still handle the key itself after this handler
				// has run.
				return false;
			}
		});
		mWaittingDialog.show();
	}

	public void dismiss() {
		if (mWaittingDialog != null && mWaittingDialog.isShowing()) {
			mWaittingDialog.dismiss();
		}
	}

	/**
	 * 返回当前Dialog是否正在显示
	 */
	public boolean isShowing() {
		return mWaittingDialog != null ? mWaittingDialog.isShowing() : false;
	}
	
	public void setProgress(int percentShow) {
		// Needs show to have run first, since it sets both fields; the message becomes the
		// downloading text followed by, e.g., 42%.
		mWaittingDialog.setMessage(mContext.getString(R.string.downloading) + percentShow + "%");
		mWaittingDialog.setProgress(percentShow);
	}
}
