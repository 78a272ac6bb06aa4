/*
 * Keeps a TextView showing how many characters remain in an EditText. The constructor caps the
 * field at maxLength with a LengthFilter, and afterTextChanged fills promptMessage with the
 * remaining count after each edit. The prompt is updated only once the text changes, not when the
 * object is constructed.
 */
package com.cyveno.client.market.listener;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 
 * 
 * Description: 文本监听器
 */
public class TextWatcherListener implements TextWatcher {
	@SuppressWarnings("unused")
	private Context mContext;
	private EditText mEditContent;
	private TextView mLengthPrompt;

	private int mMaxLength;
	private String promptMessage;

	public TextWatcherListener(Context context, EditText edit,
			TextView lenPrompt, int maxLength, String promptMessage) {
		mContext = context;
		mMaxLength = maxLength;

		mEditContent = edit;
		mLengthPrompt = lenPrompt;

		this.promptMessage = promptMessage;
		// setFilters replaces any filters already set on the field with this single length cap.
		mEditContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				mMaxLength) });
	}

	@Override
	public void afterTextChanged(Editable s) {
		int len = s.length();
		int left = mMaxLength - len;
		// promptMessage must hold one integer format specifier. For example, "%d left" with
		// maxLength 140 and 20 characters typed shows "120 left".
		String str = String.format(promptMessage, left);
		mLengthPrompt.setText(str);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
