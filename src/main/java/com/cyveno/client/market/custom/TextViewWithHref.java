/*
 * A clickable span that passes its stored href to a listener when tapped. The constructor turns on
 * link movement and a transparent highlight colour on the given text view, so the span receives
 * taps without a visible press colour.
 */
package com.cyveno.client.market.custom;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class TextViewWithHref extends ClickableSpan {
	TextView tv;
	EditText et;
	String href;
	TextViewWithHrefClickListener listener;
	public interface TextViewWithHrefClickListener {
		public void onHrefClicked(String href);
	}
	public TextViewWithHref(Object tvObj, String href, TextViewWithHrefClickListener listener) {
		if(tvObj instanceof TextView){
			this.tv = (TextView) tvObj;
		}else if(tvObj instanceof EditText){
			this.et = (EditText) tvObj;
		}
		this.href = href;
		this.listener = listener;
		if(tv != null){
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setHighlightColor(Color.TRANSPARENT);
		}
		if(et != null){
			et.setMovementMethod(LinkMovementMethod.getInstance());
			et.setHighlightColor(Color.TRANSPARENT);
		}
	}
	@Override
	public void updateDrawState(TextPaint ds) {
		// The superclass is not called, so the link colour is not applied; the text keeps its
		// normal colour and only the underline is switched off.
		ds.setUnderlineText(false);
		ds.setAntiAlias(true); // 抗锯齿
	}
	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onHrefClicked(href);
		}
	}

}
