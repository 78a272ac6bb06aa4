/*
 * Draws a row of page dots centred along the top of a TextView, with the current page's dot
 * highlighted. The two dot images and the gap between dots come from XML attributes read in the
 * two-argument constructor. setScreenParam stores the page count and current page, and onDraw uses
 * them on the next pass. With a single page no dots are drawn.
 */
package com.cyveno.client.market.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyveno.client.market.R;
import com.cyveno.client.market.util.LogUtil;

/*
 *索引View 
 * 
 */
public class ScrollLayoutIndicatorView  extends TextView {


	private Drawable mIndicatorActive,mIndicatorNormal;
	private Bitmap mCurPageIndicator;
	private Bitmap mNonCurPageIndicator;
	private int mCurScreen;
	private int mScreenCount;
	private int mPageIndicatorSpace=8;
	public ScrollLayoutIndicatorView(Context context) {
		super(context);
	}

	 public ScrollLayoutIndicatorView(Context context, AttributeSet attrs) {
		    super(context, attrs);
	        // getIndex returns each attribute's position in this styleable array, so the cases
	        // below depend on the order in which the attributes are declared.
	        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ScrcoolLayoutIndicator);
	        int indexCount = a.getIndexCount();
	        for (int i = 0; i < indexCount; i++) {
	            int attr = a.getIndex(i);
	            // attribute order: normal, active, white space
	            switch (attr)
	            {
	            case 0:
	            	mIndicatorNormal = a.getDrawable(i);
	                break;
	            case 1:
	            	mIndicatorActive=a.getDrawable(i);
	                break;
	            case 2:
	            	// Without this attribute the gap stays at 8; 6 is only getInt's fallback when
	            	// the value can't be read.
	            	mPageIndicatorSpace=a.getInt(i, 6);
	                break;

	            }
	        }
	        a.recycle();
	        // Both images are taken as bitmaps, so the constructor expects both attributes to be
	        // set to bitmap drawables.
	        mCurPageIndicator=((BitmapDrawable)mIndicatorActive).getBitmap();
		    mNonCurPageIndicator=((BitmapDrawable)mIndicatorNormal).getBitmap();
	    }
	
	    
	    
   /*
    * 设置页数，当前页
    */
	public void setScreenParam(int screen_cnt,int cur){
		// Only stores the values; they show the next time the view draws.
		mCurScreen=cur;
		mScreenCount=screen_cnt;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 LogUtil.i(">>>>>>>scroll layout parent on draw.....1");
			int w = this.getWidth();
			int y,x,beginX,currentIndex=0;
			int cnt=0;
			Paint paint=new Paint();
			int indicatorW=mCurPageIndicator.getWidth();
			int space=mPageIndicatorSpace;
			
			 cnt=mScreenCount;
			 // A single page hides the dots; cnt 0 skips the loop.
			 if(cnt==1)cnt=0;
			 currentIndex=mCurScreen;
		    // Example: w=200, 3 dots 10 px wide, gap 8: the row is 30+16=46 px wide, so it starts
		    // at 100-23=77.
		    x = w/2-(((cnt - 1) * space) + indicatorW * cnt)/2;
		    y = 0;
		    beginX = x;
			for(int i=0;i<cnt;i++){
				if(currentIndex == i)
				   canvas.drawBitmap(mCurPageIndicator, beginX,y, paint);
				else
					canvas.drawBitmap(mNonCurPageIndicator, beginX, y, paint);
			   beginX += (indicatorW + space);
			}
	}
	
	
}
