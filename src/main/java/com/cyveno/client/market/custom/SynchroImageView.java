/*
 * Shows a spinner drawable and loads a bitmap from a URL on a new thread with
 * HttpHelper.getBitmap. It then sends an empty message so the Handler sets that bitmap on the
 * thread that created the view.
 */
package com.cyveno.client.market.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.util.HttpHelper;

public class SynchroImageView extends ImageView{
	
	private Bitmap bitmap;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			setImageBitmap(bitmap);
		};
	};

	public SynchroImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setImageUrl(final String url) {
		setImageResource(R.drawable.ic_spinner2);
		new Thread(new Runnable() {
            @Override
            public void run() {
            	// Each call starts its own thread that writes the same field; the Handler shows
            	// whatever value the field holds when the message arrives.
            	bitmap = HttpHelper.getBitmap(url);
                handler.sendEmptyMessage(1);//执行耗时的方法之后发送消给handler 
            }
        }).start();
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	
}
