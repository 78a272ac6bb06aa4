package com.cyveno.client.market.custom;

import android.view.View;

/**
 * Supplies getCount() tab views, indexed 0 to getCount()-1.
 */
public abstract class ScrollTabAdapter {

	/** 
     * 获取count数 
     * @return
     */
    public abstract int getCount();
    /** 
     * 重构view
     * @param position
     * @return
     */
    public abstract View getView( int position);

}
