package com.cyveno.client.market.download;

/**
 * For status 5 from addTask, taskIndex is a position in the finished list, not the unfinished one.
 */
public interface DownloadListener {

    /**
     * 下载状态变化通知
     * @param reason
     *      请求变化的原因
     * @param taskIndex
     *      下载任务在列表中的位置
     * @param status
     *      当前下载任务状态
     * @param percent
     *      下载百分比
     * @param filePath
     *      下载文件路径
     */
    public void onDownloadStatusChanged(Object reason, int taskIndex, int status, int percent,
            String filePath);
}
