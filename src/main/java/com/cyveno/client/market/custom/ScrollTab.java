/*
 * A horizontal tab strip that spreads its children over equal-width slots, centres each child in
 * its slot, and draws the tabpictrue drawable behind the selected child. When a child is clicked,
 * the highlight slides toward that child in fixed pixel steps. onLayout computes each child's left
 * and right edges with calcChildPoint, which caches them by index, and update reads that cache, so
 * a layout pass must come before any selection. A click sets move, runs update on a new thread and
 * notifies the listener. update steps the highlight, requests redraws and clears move so the next
 * click is accepted. onDraw places the drawable from current and currentwidth.
 */
package com.cyveno.client.market.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyveno.client.market.R;

import java.util.HashMap;

public class ScrollTab extends LinearLayout{
	
	public interface OnItemClickListener {
		/**
		 * 点击项监听事件
		 * @param view 
		 * @param position 当前点击索引 
		 */
	    public void onItemClickListener(View view, int position);
	}
	
    private LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private int defaultTab;//默认选择标签
    private Drawable tabpictrue;
    private int tabpicpadding;//图片填充大小 
    /**
     * Volatile because a click on the UI thread sets it and the worker thread running update
     * clears it; while it is true, further clicks are ignored.
     */
    private volatile boolean move = false;//检测是否在循环里 
    /**
     * gleft is the highlight's left edge after the last step; update moves it toward the target
     * left.
     */
    private int gleft,moveunit = 5;//每次循环移动距离 
    /**
     * Filled during layout with each index's {left, right}; update reads from it, so selecting a
     * tab needs a layout pass first.
     */
    private HashMap<Integer, Integer[]>  childPointCache = new HashMap<Integer, Integer[]>();
    private int top,bottom;
    private int paddingtop;
    int childWidth = 0;
    private int duration;
    private OnItemClickListener clickListener;
    /**
     * update points this at the chosen tab's cached array, so stepping current[0] also writes into
     * that cache entry until the final alignment puts its left back.
     */
    private Integer[] current = {0,0};//动画移动距离(move和currentleft) 
    private int currentleft,currentwidth;

    public ScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The raw case values 0 to 4 must match the attribute order in the ScrcoolTab styleable. A
        // field whose attribute is absent stays 0 (moveunit stays 5), and the defaults only apply
        // to attributes that are present.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrcoolTab);  
        int N = typedArray.getIndexCount();
        
        for (int i = 0; i < N; i++)  
        { 
            int attr = typedArray.getIndex(i); 
            switch (attr)  
            {  
            case 0://初始图 
            	tabpictrue = typedArray.getDrawable(attr); 
                break; 
            case 1://图片填充大小 
            	tabpicpadding = typedArray.getDimensionPixelSize(attr, 5); 
                break; 
            case 2://每次循环移动距离 
            	moveunit = typedArray.getDimensionPixelSize(attr, 5); 
                break; 
            case 3://循环毫秒 
            	duration = typedArray.getInt(attr, 100); 
                break; 
            case 4://上顶高 
            	paddingtop = typedArray.getDimensionPixelSize(attr, 0); 
                break; 
            }
        }
        typedArray.recycle();
        
        Log.i("ScrcoolTab","construt");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isDrawItem()){//绘制选择项 
            tabpictrue.setBounds(current[0]-tabpicpadding,paddingtop, current[0]+currentwidth+tabpicpadding, bottom-top-paddingtop); 
            tabpictrue.draw(canvas); 
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	Log.i("ScrcoolTab","onLayout");
    	 super.onLayout(changed, l, t, r, b);
    	 top = t;
    	 bottom = b;
    	 int count = getChildCount();
         if (count != 0){
        	 int w = r - l;
             // Integer division leaves remainder pixels unused at the right, e.g. a width of 301
             // with 3 children gives slots of 100.
             childWidth = (w / count);//平均宽 
        	 for (int i = 0; i < count; i++) {
                 View v = getChildAt(i);
                 //计算 
                 Integer[] points = calcChildPoint(v, i);
                 // Centres the child vertically within the strip's height, using the child's
                 // current height.
                 v.layout(points[0], (bottom-top-v.getHeight()) / 2, points[1], (bottom-top-v.getHeight())/2+v.getHeight());
                 // The click listener and itemOnclick read this tag back as the position.
                 v.setTag(new Integer(i));//设置索引tag 
                 v.setOnClickListener(new OnClickListener() {//添加监听
                     public void onClick(View v) {
                     	if(!move){
                     		move = true;
                     		itemOnclick(v, (Integer) v.getTag());
                     	}
                     }
                 });
        	 }
        	 View defaultTabView = getChildAt(defaultTab);
             // Selects the default tab on every layout, at once: gleft is set to its left so update
             // takes no steps on the layout thread. A slide under way ends at its own tab.
             if(!move){
             	gleft = childPointCache.get(defaultTab)[0];
             	update(defaultTabView,(Integer) defaultTabView.getTag());
             	invalidate();
             }
        	 return ;
         }
     }

	/** 
     * 逐步滚动到选中项 
     * @param v 
     * @param position 
     */ 
     public synchronized void update(final View v, int position){//锁current 
     	boolean pathleft = false;
     	Log.i("ScrcoolTab","update");
     	// current shares the array stored in the cache, so currentleft keeps the target left while
     	// current[0] is overwritten step by step.
     	current = childPointCache.get(new Integer(position));//取索引切菜点 
     	currentleft = current[0];
     	currentwidth = v.getWidth();
     	if(gleft != current[0].intValue()){//检测是否=上一动画索引 
     		Log.i("ScrcoolTab","tab moved");
     		defaultTab = position;
         	if(gleft>current[0].intValue())
         			pathleft = true;
     		// Only whole steps are taken, e.g. gleft 10, target 37, moveunit 5 gives |-27/5| = 5
     		// steps: 15, 20, 25, 30, 35, and the check below then snaps to 37.
     		int num = Math.abs((gleft-current[0].intValue())/moveunit);
 			for(int i = 0; i < num; i++){
 					if(pathleft)
 						current[0] = gleft -= moveunit;
 					else
 						current[0] = gleft += moveunit;
 					try {
     					// Blocks the calling thread for duration ms per step; postInvalidate is
     					// used because, from itemOnclick, this runs on a worker thread.
     					Thread.sleep(duration);
     				} catch (InterruptedException e) {
     					e.printStackTrace();
     				}
 					Log.i("ScrcoolTab","Thread: left"+current[0]);
 					postInvalidate();//刷新view 
 			}
 			if(gleft != currentleft){//对齐最终位置 
 				current[0] = currentleft;
 				postInvalidate();//刷新view 
 			}
 			gleft = current[0];
     		move = false;
     		return;
         }
     	// Reached when the target left already equals gleft: nothing moves, but the click lock is
     	// still released.
     	move = false;
     }
     
     public synchronized void itemOnclick(final View v, final int position) {
    	 Log.i("ScrcoolTab","itemOnclick position:"+position);
         // The slide runs on its own thread so the sleeps in update do not hold up the caller; the
         // listener below is called at once, before the slide ends.
         new Thread(new Runnable() {
         	@Override
 			public void run() {
            		update(v,position);
             }
         }).start();
         if(clickListener != null)
         	clickListener.onItemClickListener(v,(Integer) v.getTag());
     }
     
    /**
     * 设置adapter 
     * @param adapter
     */
    public void setAdapter(ScrollTabAdapter adapter){
		Log.i("ScrcoolTab","setAdapter");
		if(adapter!= null){
			int cnt = adapter.getCount();//count数 
			// Each call appends the adapter's views after any existing children; a null adapter
			// adds nothing.
			for(int i = 0; i<cnt; i++){
				View view = adapter.getView(i);
				addView(view);
			}
		}
	}
     
     /**
      * 计算切菜点 
      * @param view
      * @param position
      * @return
      */
     public Integer[] calcChildPoint(View view, int position){
    	 Integer[] points = new Integer[2];
    	 
    	 // Centres the view in its slot, e.g. slot 100 wide, view 60 wide, position 1: left 100 +
    	 // 20 = 120, right 180.
    	 points[0] = ( childWidth * position + (childWidth - view.getWidth()) / 2);
    	 points[1] = (points[0] + view.getWidth());
    	
    	 Log.i("ScrcoolTab","calcChildPoint position :"+position+"left:"+points[0]+"right:"+points[1]);
    	 // 放入缓存
    	 childPointCache.put(new Integer(position), points); 
         return points;
     }
     
     private boolean isDrawItem(){
  		// Drawn once update has picked a tab, also when that tab's left is 0.
  		return (currentwidth>0);
  	}
     
     /**
      * 重设默认索引 
      * @param tab
      */
     public void setDefaultTab(int tab){
  		Log.i("ScrcoolTab","setDefaultTab");
  		// Takes effect on the next onLayout, which jumps the highlight to this index unless a
  		// slide is running.
  		defaultTab = tab;
  	}
     
     @Override
 	protected void onAttachedToWindow() {
 		super.onAttachedToWindow();

 		Log.i("ScrcoolTab","onAttachedToWindow");

 	}
     
    /**
     * 获取当前点 
     * @return defaultTab
     */
    public int getFocus(){
    	// update overwrites defaultTab with the clicked position whenever the highlight has to
    	// move, so this can differ from the value set by setDefaultTab.
    	return defaultTab;
    }
    
    /**
     * 添加监听 
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
    	clickListener = listener;
    }
    
    
}
