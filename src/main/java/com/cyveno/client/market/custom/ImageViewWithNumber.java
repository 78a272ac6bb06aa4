/*
 * An ImageView that only adds the constructor used for XML inflation.
 */
package com.cyveno.client.market.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithNumber extends ImageView {

	public ImageViewWithNumber(Context context, AttributeSet attrs){
		super(context,attrs);
	}
}
