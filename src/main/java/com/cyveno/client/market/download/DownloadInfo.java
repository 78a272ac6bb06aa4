/*
 * Mutable record of one download task, which DownloadManager builds in addTask or from database
 * rows, keeps in its task lists and hands to DBManager and each Downloader.
 */
package com.cyveno.client.market.download;

/**
 * 下载信息
 * 
 */
public class DownloadInfo {

    public String downloadUrl;                  //下载地址

    public long startDownloadPos;               //下载开始位置

    public long fileLength;                     //下载文件总长度

    public boolean downloadFinished;            //下载完成

    public String fileName;                     //文件名称

    public String filePath;                     //文件路径

    public int downloadStatus;                  //下载状态
}
