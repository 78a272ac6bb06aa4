package com.cyveno.client.market.httprequest;

/**
 *
 * 
 * Description: 请求错误码
 */
public class BusinessRequestError {
    /**
     * Sent as requestError to BusinessRequestListener; these are the only values sent.
     */
    public static final int FAIL = 0; // 获取网络数据失败
    public static final int SUCCESS = 1; // 获取网络数据成功
    public static final int CANCELED = 2; // 用户取消
}
