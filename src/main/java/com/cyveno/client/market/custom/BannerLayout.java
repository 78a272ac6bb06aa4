/*
 * Shows banners as a swipeable, self-advancing image carousel with an overlay of page dots and the
 * current banner's name. setBannerData keeps one ImageView per banner inside a ViewFlipper,
 * requests each image through ImageCache, and restarts a timer that every 5 s posts a message to a
 * Handler which calls showNext. Swipes picked up by the GestureDetector flip forward or back, and
 * a touch that ends without scrolling or flinging reports a click on the current index. When a
 * flip animation ends, the shown child's tag becomes the current index, the overlay redraws, and
 * the listener hears of the change. The dot bitmaps, description background and slot layout params
 * are static, so they are decoded or built once and shared by every instance.
 */
package com.cyveno.client.market.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.cyveno.client.market.R;
import com.cyveno.client.market.cache.ImageCache;
import com.cyveno.client.market.cache.ImageCacheError;
import com.cyveno.client.market.listener.BannerEventListener;
import com.cyveno.client.market.listener.ImageCacheListener;
import com.cyveno.client.market.model.Banner;
import com.cyveno.client.market.util.AnimationUtil;
import com.cyveno.client.market.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BannerLayout extends FrameLayout implements
		ImageCacheListener, GestureDetector.OnGestureListener, View.OnTouchListener,
		Animation.AnimationListener {

	private static final int BITMAP_DESC_TEXT_SIZE = 20;
	private static final int BITMAP_DESC_TEXT_MARGIN_TOP = 25;
	/**
	 * A fling counts only when it travels more than 80 px horizontally and its horizontal speed is
	 * also above 100.
	 */
	private static final int FLING_MIN_DISTANCE = 80,
			FLING_MIN_VELOCITY = 100;
	/**
	 * Auto-scroll delay and period, in milliseconds.
	 */
	private static final int BANNER_AUTO_SCROLL_TIMER = 5000;
	public static final int BANNER_LAND = 0;
	public static final int BANNER_PORT = 1;
	/**
	 * Gap in pixels between two page dots.
	 */
	private static final int PAGE_INDICATOR_SPACE = 6;
	private static final int PAGE_INDICATOR_MARGIN_TOP = 3;
	private Context mContext;
	private ViewFlipper mViewFlipper;
	private GestureDetector mGestureDetector;
	private Paint mPaint;
	private Animation inFromRightAnimation;
	private Animation inFromLeftAnimation;
	private Animation outToLeftAnimation;
	private Animation outToRightAnimation;
	/**
	 * One slot per banner, in the same order as mBanner; each slot's tag is its position, which
	 * onAnimationEnd reads back.
	 */
	private Vector<ImageView> mBitmapsView;
	/**
	 * Position of the banner on screen; it drives click reports, the highlighted dot and the name
	 * text.
	 */
	private int mCurrentBitmapIndex;
	/**
	 * Static, so it is created by the first instance's init and reused by later ones.
	 */
	private static LinearLayout.LayoutParams mBannerLayoutParams;
	private static Bitmap mCurrentPageIndicator;
	private static Bitmap mNoCurrentPageIndicator;
	private static Bitmap mBitmapDescBG;
	private Timer mAutoScrollTimer;
	private BannerEventListener bannerEventListner;
	private MyIndicatorView mIndicatorView;
	private Vector<Banner> mBanner;
	/**
	 * Set once the current gesture has scrolled or flung, so its up event is not reported as a
	 * click; cleared on down and on up.
	 */
	private boolean mDidFliping;

	/**
	 * Existing slots are reused and only the difference is added or removed: going from 3 banners
	 * to 5 adds slots tagged 3 and 4, and going from 5 to 2 removes slots 4, 3 and 2.
	 */
	public synchronized void setBannerData(Vector<Banner> banner,
			BannerEventListener listener) {
		mBanner = banner;
		bannerEventListner = listener;
		int size = banner.size();
		if (mBitmapsView == null) {
			mBitmapsView = new Vector<ImageView>();
		} // end if
		int i;
		int nowSize = mBitmapsView.size();
		if (size > nowSize) {
			for (i = nowSize; i < size; i++) {
				ImageView iv = new ImageView(mContext);
				// New slots stay empty until their image arrives.
				iv.setImageDrawable(null);
				// This position is what onAnimationEnd turns back into mCurrentBitmapIndex.
				iv.setTag(new Integer(i));
				mBitmapsView.add(iv);
				if (mViewFlipper == null) {
					LogUtil.i(">>>>mViewFlipper null");
				}
				if (mBannerLayoutParams == null) {
					LogUtil.i(">>>mBannerLayoutParams null");
				}
				mViewFlipper.addView(iv, mBannerLayoutParams);
			}
		} else if (size < nowSize) {
			// walk backwards so removals don't shift the remaining indices
			for (i = nowSize - 1; i >= size; i--) {
				ImageView iv = mBitmapsView.elementAt(i);
				if (iv != null) {
					iv.setImageDrawable(null);
					mBitmapsView.remove(iv);
					mViewFlipper.removeView(iv);
				} // end if
			} // end for
		} // end if
		// A fresh ImageCache is used per banner, so even kept slots request their image again and
		// show their old drawable until the new one arrives.
		for (i = 0; i < size; i++) {
			// The banner is the load target, and getImageFinished finds the ImageView to fill by its
			// place in mBanner.
			new ImageCache().cacheImage(this, banner.elementAt(i),
					banner.elementAt(i).imgUrl);
		}
		// The first banner shows again, so the index must follow; it may be past a shorter list.
		mCurrentBitmapIndex = 0;
		if (size > 0) {
			mViewFlipper.setDisplayedChild(0);
			bannerEventListner.OnBannerItemChanged(0);
		}
		// Restarting the timer gives the new data a full 5 s before the first auto flip.
		makeAutoScrollTimer();
	}

	public BannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BannerLayout(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void getImageFinished(int result, Object target, Drawable d,
			ImageCache imageCache) {
		// Only SUCCESS with a drawable changes the view; any other outcome, or a load from an
		// earlier setBannerData whose banner is no longer listed, leaves the slots as they were.
		int index = mBanner.indexOf(target);
		// index is -1 when the target is no longer in mBanner, and elementAt would throw for it.
		if (result == ImageCacheError.SUCCESS && d != null && index >= 0) {
			mBitmapsView.elementAt(index).setImageDrawable(d);
		}
	}

	private void init(Context context) {
		inFromRightAnimation = AnimationUtil.inFromRightAnimation();
		inFromLeftAnimation = AnimationUtil.inFromLeftAnimation();
		outToLeftAnimation = AnimationUtil.outToLeftAnimation();
		outToRightAnimation = AnimationUtil.outToRightAnimation();
		// Only these two animations report to this listener; showNext brings inFromRight and
		// showPrevious brings outToRight, so onAnimationEnd runs once per flip in either
		// direction.
		inFromRightAnimation.setAnimationListener(this);
		outToRightAnimation.setAnimationListener(this);
		mContext = context;
		mGestureDetector = new GestureDetector(this);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shared bitmaps are decoded only while still null, that is, by the first instance.
		if (mCurrentPageIndicator == null) {
			Resources res = this.getResources();
			mCurrentPageIndicator = BitmapFactory.decodeResource(res,
					R.drawable.banner_page_cur);
		} // end if
		if (mNoCurrentPageIndicator == null) {
			Resources res = this.getResources();
			mNoCurrentPageIndicator = BitmapFactory.decodeResource(res,
					R.drawable.banner_page_normal);
		}
		if (mBitmapDescBG == null) {
			Resources res = this.getResources();
			mBitmapDescBG = BitmapFactory.decodeResource(res,
					R.drawable.banner_desc_bg);
		}
		if (mBannerLayoutParams == null) {
			mBannerLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		}
		mViewFlipper = new ViewFlipper(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		addView(mViewFlipper, lp);
		mViewFlipper.setOnTouchListener(this);
		// The listener usually returns false, so the flipper's own onTouchEvent handles the down;
		// being long-clickable it claims the gesture, and the move and up events keep reaching
		// onTouch.
		mViewFlipper.setLongClickable(true);
		// The overlay is exactly as tall as the description background bitmap, or 0 if it failed
		// to decode.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mBitmapDescBG == null ? 0 : mBitmapDescBG
						.getHeight());
		lp1.gravity = Gravity.BOTTOM;
		mIndicatorView = new MyIndicatorView(context);
		mIndicatorView.setOnTouchListener(this);
		mIndicatorView.setLongClickable(true);
		// Added after the flipper, so it is drawn on top of the images at the bottom edge.
		addView(mIndicatorView, lp1);
		setBackgroundColor(Color.TRANSPARENT);
	}

	private void makeAutoScrollTimer() {
		// The Handler is bound to the looper of the thread calling this method, so showNext runs
		// there rather than on the Timer's own thread.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 1234 is only the code shared with the task below; other messages are ignored.
				if (msg.what == 1234) {
					if (mViewFlipper != null) {
						mViewFlipper.setInAnimation(inFromRightAnimation);
						mViewFlipper.setOutAnimation(outToLeftAnimation);
						mViewFlipper.showNext();
					}
				}
			}

		};
		// Cancelling the old timer keeps a single timer running however often this is called.
		if (mAutoScrollTimer != null) {
			mAutoScrollTimer.cancel();
		}
		mAutoScrollTimer = new Timer();
		// The first tick comes 5000 ms after scheduling, then one every 5000 ms.
		mAutoScrollTimer.schedule(new TimerTask() {
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = 1234;
				handler.sendMessage(msg);
			}
		}, BANNER_AUTO_SCROLL_TIMER, BANNER_AUTO_SCROLL_TIMER);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Back on screen: the auto-scroll stopped at detach starts again.
		if (mAutoScrollTimer != null) {
			makeAutoScrollTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer thread would otherwise run on and keep this view and its context reachable.
		if (mAutoScrollTimer != null) {
			mAutoScrollTimer.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each new gesture starts as a possible click.
		mDidFliping = false;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Example: a swipe from x=300 to x=200 moves 100 px left, which is more than 80, so the
		// next banner slides in from the right, provided the speed is above 100.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
			mViewFlipper.setInAnimation(inFromRightAnimation);
			mViewFlipper.setOutAnimation(outToLeftAnimation);
			mViewFlipper.showNext();
			mDidFliping = true;
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
			mViewFlipper.setInAnimation(inFromLeftAnimation);
			mViewFlipper.setOutAnimation(outToRightAnimation);
			mViewFlipper.showPrevious();
			mDidFliping = true;
		} // end if
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Any scroll, however short, makes the lifting finger not count as a click.
		mDidFliping = true;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the overlay bypass click and swipe handling here.
		if (v.getClass() == MyIndicatorView.class) {
			return false;
		}
		int action = event.getAction();
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			break;
		case (MotionEvent.ACTION_UP):
			// This runs before the detector sees the up event, so the flag reflects scrolls and
			// flings from earlier events of the gesture.
			if (bannerEventListner != null && mDidFliping == false) {
				bannerEventListner.OnBannerItemClick(mCurrentBitmapIndex);
			}
			mDidFliping = false;
			break;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The flipper wraps around, so showNext from the last slot lands on the slot tagged 0.
		mCurrentBitmapIndex = (Integer)mViewFlipper.getCurrentView().getTag();
		mIndicatorView.invalidate();
		bannerEventListner.OnBannerItemChanged(mCurrentBitmapIndex);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private class MyIndicatorView extends ImageView {

		public MyIndicatorView(Context context) {
			super(context);
			init(context);
		}

		public MyIndicatorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		private void init(Context context) {
			mContext = context;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			if ((mBitmapsView != null && mBitmapsView.size() > 0)
					&& mBitmapDescBG != null) {
				// The description background is drawn only while there is at least one slot.
				canvas.drawBitmap(mBitmapDescBG, 0, 0, mPaint);
			}
			int indicatorW = mCurrentPageIndicator.getWidth();
			int indicatorH = mCurrentPageIndicator.getHeight();
			int space = PAGE_INDICATOR_SPACE;
			int cnt = (mBitmapsView == null ? 0 : mBitmapsView.size());
			// The dot row is right-aligned 10 px from the edge: with 3 dots 10 px wide and 6 px
			// gaps the row is 30+12=42 px wide, so it starts at w-52.
			int x = w - (((cnt - 1) * space) + indicatorW * cnt) - 10;
			// Dots are centred vertically in the overlay.
			int y = (h - indicatorH) / 2;
			int beginX = x;
			for (int i = 0; i < cnt; i++) {
				if (mCurrentBitmapIndex == i) {
					canvas.drawBitmap(mCurrentPageIndicator, beginX, y, mPaint);
				} else {
					canvas.drawBitmap(mNoCurrentPageIndicator, beginX, y,
							mPaint);
				}
				beginX += (indicatorW + space);
			} // for
			if (mBanner != null && mBanner.size() > 0) {
				// The text colour is looked up in resources on each draw.
				mPaint.setColor(BannerLayout.this.mContext.getResources()
						.getColor(R.color.banner_text_color));
				FontMetrics fm;
				int fontHeight = 0;
				String str;
				str = mBanner.elementAt(mCurrentBitmapIndex).contentName;
				if (str != null) {
					fm = mPaint.getFontMetrics();
					fontHeight = (int) Math.ceil(fm.descent - fm.ascent);
					x = 5;
					// The baseline sits 25 px below the point that would centre one line of text
					// vertically.
					y = (h - fontHeight) / 2 + BITMAP_DESC_TEXT_MARGIN_TOP;
					canvas.drawText(str, x, y, mPaint);
				}
			}
		} // end onDraw(Canvas)
	} // end class
}
