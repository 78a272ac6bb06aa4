/*
 * Shows one modal message with either a single OK button or both OK and Cancel. It builds the
 * dialog from one of two layouts that use distinct view ids. Only one dialog is held at a time,
 * because each show first dismisses the previous one. Button titles, the outside-touch setting and
 * one key listener per layout are kept in fields and applied on the next show. The setters for
 * outside touch and key listeners also update the dialog that is already built.
 */
package com.cyveno.client.market.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.listener.MessageDialogListener;

/**
 * 消息提示框。点击按钮时先关闭提示框，再通知监听器：0 确定按钮，1 取消按钮
 */
public class MessageDialog {
	/** 调用者自定义的标记 */
	public int tag;

	/**
	 * Holds the most recent dialog and stays set after dismissal, which is why the setters below
	 * can still reach it.
	 */
	private Dialog mDialog;
	private boolean canTouchOutside = true;
	private DialogInterface.OnKeyListener okKeyListener;
	private DialogInterface.OnKeyListener okCancelKeyListener;
	private String btnOKTitle;
	private String btnCancelTitle;

	public void showDialogOK(Activity context, String message, MessageDialogListener listener) {
		showDialog(context, message, listener, false);
	}

	public void showDialogOKCancel(Activity context, String message, MessageDialogListener listener) {
		showDialog(context, message, listener, true);
	}

	private void showDialog(Activity context, String message, MessageDialogListener listener,
			boolean withCancel) {
		// Dismissing first keeps at most one dialog showing when the same instance is shown again.
		dismissMessageDialog();
		mDialog = new Dialog(context, R.style.Theme_CustomDialog);
		mDialog.setContentView(withCancel ? R.layout.common_dialog_ok_cancel : R.layout.common_dialog_ok);
		TextView title = (TextView) mDialog.findViewById(withCancel ? R.id.common_dialog_ok_cancel_title
				: R.id.common_dialog_ok_title);
		title.setText(R.string.messagedialog_title);
		TextView txtMessage = (TextView) mDialog.findViewById(withCancel ? R.id.common_dialog_ok_cancel_message
				: R.id.common_dialog_ok_message);
		txtMessage.setText(message);

		Button btnOK = (Button) mDialog.findViewById(withCancel ? R.id.common_dialog_ok_cancel_ok_btn
				: R.id.common_dialog_ok_ok);
		if (btnOKTitle != null) {
			btnOK.setText(btnOKTitle);
		}
		// The which value is 0 for OK and 1 for Cancel; it is the value onMessageDialogClick
		// receives.
		btnOK.setOnClickListener(new ButtonClickListener(listener, 0));
		if (withCancel) {
			Button btnCancel = (Button) mDialog.findViewById(R.id.common_dialog_ok_cancel_cancel_btn);
			if (btnCancelTitle != null) {
				btnCancel.setText(btnCancelTitle);
			}
			btnCancel.setOnClickListener(new ButtonClickListener(listener, 1));
		}

		mDialog.setCanceledOnTouchOutside(canTouchOutside);
		// Each layout has its own stored key listener, so a listener set for one kind of dialog
		// never applies to the other.
		mDialog.setOnKeyListener(withCancel ? okCancelKeyListener : okKeyListener);
		mDialog.show();
	}

	public void dismissMessageDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public void setCanTouchOutside(boolean canTouchOutside) {
		this.canTouchOutside = canTouchOutside;
		if (mDialog != null) {
			mDialog.setCanceledOnTouchOutside(canTouchOutside);
		}
	}

	public void setDialogOKOnKeyListener(DialogInterface.OnKeyListener listener) {
		okKeyListener = listener;
		// This button id exists only in the OK-only layout, so the listener goes onto the current
		// dialog only when that dialog is the OK-only kind. Otherwise it waits for the next
		// showDialogOK.
		if (mDialog != null && mDialog.findViewById(R.id.common_dialog_ok_ok) != null) {
			mDialog.setOnKeyListener(listener);
		}
	}

	public void setDialogOKCancelOnKeyListener(DialogInterface.OnKeyListener listener) {
		okCancelKeyListener = listener;
		// Same check as above, using the id that exists only in the OK/Cancel layout.
		if (mDialog != null && mDialog.findViewById(R.id.common_dialog_ok_cancel_ok_btn) != null) {
			mDialog.setOnKeyListener(listener);
		}
	}

	public void setBtnOKTitle(String title) {
		btnOKTitle = title;
	}

	public void setBtnCancelTitle(String title) {
		btnCancelTitle = title;
	}

	/**
	 * 按钮点击：关闭提示框后通知监听器
	 */
	private class ButtonClickListener implements View.OnClickListener {
		private MessageDialogListener listener;
		private int which;

		ButtonClickListener(MessageDialogListener listener, int which) {
			this.listener = listener;
			this.which = which;
		}

		@Override
		public void onClick(View v) {
			// Dismissing before the callback lets the listener show a new dialog from this same
			// instance; if the order were reversed, the new dialog would be closed at once.
			dismissMessageDialog();
			if (listener != null) {
				listener.onMessageDialogClick(MessageDialog.this, which);
			}
		}
	}
}
