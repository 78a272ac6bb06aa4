/*
 * Runs a static download queue in which tasks are meant to download one at a time. Two shared
 * Vectors hold unfinished and finished DownloadInfo records, and each change to a record is
 * written to the DBManager download table. addTask, changeTaskStatus and startNextTask begin a
 * download by setting a task to status 3 and putting a new Downloader in the single sDownloader
 * slot. Removing or pausing the running task calls startNextTask, which promotes the first
 * status-4 task in list order. initDownloadinfo must run first, because addTask builds file paths
 * from DOWNLOAD_ROOT_PATH.
 */
package com.cyveno.client.market.download;

import android.content.Context;
import android.database.Cursor;

import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.db.DBManager;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.Utily;

import java.io.File;
import java.util.Vector;

/**
 * 管理下载任务。当前是单个下载
 * 
 */
public class DownloadManager{

    /**
     * Relative subfolder that is joined straight onto DOWNLOAD_ROOT_PATH with no separator added,
     * so the root value must already end in one.
     */
    static public String DOWNLOAD_APP_PATH = "download/";
    static public String DOWNLOAD_ROOT_PATH;
    
    /**
     * Lock shared by the methods that read or change the two task lists, so that checks and
     * updates on them do not interleave.
     */
    private static Object sSyncObject = new Object();
    
    /**
     * Kept so that every Downloader created later is given the current listener.
     */
    private static DownloadListener sDownloadListener;

    /**
     * 未完成的下载任务
     */
    private static Vector<DownloadInfo> sUnFinishedTaskList;
    
    /**
     * Searched first by addTask, so a URL that is already here is reported as finished and not
     * downloaded again.
     */
    private static Vector<DownloadInfo> sFinishedTaskList;

    /**
     * Holds only the Downloader started most recently; each new start replaces it, and cancel or
     * pause act on whichever one it holds.
     */
    private static Downloader sDownloader;
    
    private static Context sContext;
    
    //初始化sdcard目录
    public static void initDownloadinfo(Context context){
        sContext = context;
        DOWNLOAD_ROOT_PATH = Utily.getSDPath();
        LogUtil.i(">>>>>>>>>>>download cache path:"+DOWNLOAD_ROOT_PATH+
                DOWNLOAD_APP_PATH);
        
        // Creates the download folder and any missing parents, so that later files under
        // DOWNLOAD_ROOT_PATH + DOWNLOAD_APP_PATH can be written.
        File path = new File(DOWNLOAD_ROOT_PATH+DOWNLOAD_APP_PATH);
        if(!path.exists()){
            path.mkdirs();
        }
        
        // Fresh lists replace any earlier ones, so tasks added before this call are dropped from
        // memory.
        sUnFinishedTaskList = new Vector<DownloadInfo>();
        sFinishedTaskList = new Vector<DownloadInfo>();
        
        /**
         * 初始化数据库
         */
        DBManager.init(MainApplication.getInstance());
        //结束所有下载
        quitAllDownload();
        // The table is cleared after the current download is cancelled, so each call to
        // initDownloadinfo starts with an empty queue and an empty table.
        DBManager.removeAllData(DBManager.TableType.DOWNLOAD_TABLE);
    }
    
    /**
     * Reads each row by column position: url, path, name, length, start position, then the
     * finished flag. Each row goes into finishList or unFinishList.
     */
    private static void getAllDownloadInfo(Vector<DownloadInfo> unFinishList,
            Vector<DownloadInfo> finishList){
        Cursor cursor = DBManager.getAllData(DBManager.TableType.DOWNLOAD_TABLE);
        if(cursor!=null){
            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
            // never runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                DownloadInfo info = new DownloadInfo();
                info.downloadUrl = cursor.getString(0);
                info.filePath = cursor.getString(1);
                info.fileName = cursor.getString(2);
                info.fileLength = cursor.getLong(3);
                info.startDownloadPos = cursor.getLong(4);
                info.downloadFinished = cursor.getInt(5)==0?false:true;
                // Every loaded row is marked waiting (4), so startNextTask can pick it up later.
                info.downloadStatus = 4;
                if(info.downloadFinished){
                    finishList.add(info);
                }else{
                    unFinishList.add(info);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
    }
    
    /**
     * 下载任务
     */
    public static void autoStartAllDownload(){
        /**
         * 启动第一个等待的任务，同一时刻只有1个下载任务在运行
         */
        startNextTask();
    }
    
    /**
     * 结束所有下载任务
     */
    public static void quitAllDownload(){
        // Only the downloader in sDownloader is cancelled; the status values in the lists stay as
        // they are.
        if(sDownloader != null){
            sDownloader.canceled();
        }
    }
    
    public static void setDownloadListener(DownloadListener listener){
        sDownloadListener = listener;
        // Passes the new listener to the downloader already running, so the task in progress also
        // reports to it.
        if(sDownloader != null){
            sDownloader.setmDownloadListener(listener);
        }
    }

    /**
     * Returns the shared Vector itself, so callers see later changes and their own changes affect
     * the queue.
     */
    public static Vector<DownloadInfo> getUnFinishedTaskList(){
        return sUnFinishedTaskList;
    }
    
    public static Vector<DownloadInfo> getFinishedTaskList(){
        return sFinishedTaskList;
    }

    
    /**
     * 添加下载任务
     *
     * @param url 下载地址
     * @param fileName 保存的文件名称
     * @return 任务状态码
     */
    public static int addTask(String url, String fileName) {
        
        // Returns 5 if the URL already finished, 3 if it is downloading, 4 if an unfinished match
        // waits behind a running task, 10 if it was restarted, and 8 for a new task. The lists are
        // created here if initDownloadinfo has not run.
        synchronized(sSyncObject){
            if(sUnFinishedTaskList==null){
                sUnFinishedTaskList = new Vector<DownloadInfo>();
            }
            if (sFinishedTaskList == null) {
                sFinishedTaskList = new Vector<DownloadInfo>();
            }
            
            //已经下载完成的文件直接返回
            boolean issame = false;
            int size = sFinishedTaskList.size();
            for (int i = 0; i < size; i ++) {
                final DownloadInfo info = sFinishedTaskList.get(i);
                if(info.downloadUrl!=null &&
                        info.downloadUrl.equals(url)){
                    issame = true;
                    
                    // The index passed is the task's position in the finished list, with status 5
                    // and 100 percent.
                    if(sDownloadListener != null){
                        sDownloadListener.onDownloadStatusChanged(
                                null,
                                i,
                                5, 
                                100,
                                info.filePath);
                    }
                    break;
                }
            }
            if(issame){
                return 5;
            }
            
            // While looking for the URL, this loop also records whether some other task is
            // running; the flag is only used when no match is found.
            size = sUnFinishedTaskList.size();  //下载队列中的任务数量
            boolean hasDownloading = false;
            for(int i = 0;i<size;i++){
                DownloadInfo info = sUnFinishedTaskList.get(i);
                if(info.downloadUrl!=null &&
                        info.downloadUrl.equals(url)){
                    // Only a running match returns early. A paused or waiting match waits while
                    // another task runs, and is otherwise restarted at its index with a new
                    // Downloader.
                    if(info.downloadStatus==3){
                        //下载中的可以直接跳过
                        return 3;
                    }
                    //有其他任务在下载时排队等待
                    for(DownloadInfo other : sUnFinishedTaskList){
                        if(other.downloadStatus==3){
                            info.downloadStatus = 4;
                            DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, info);
                            return 4;
                        }
                    }
                    //重新启动该任务
                    info.downloadStatus = 3;
                    DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, info);
                    // The index i is the task's current list position; the new Downloader replaces
                    // the reference in sDownloader.
                    sDownloader = new Downloader(info,i,sDownloadListener);
                    sDownloader.download();
                    return 10;
                }
                
                if(info.downloadStatus == 3){
                    hasDownloading = true;
                }
            }
            
            DownloadInfo info = new DownloadInfo();
            info.downloadUrl = url;
            info.downloadFinished = false;
            
            // A new task is queued as waiting (4) if another task is running, and otherwise
            // becomes running (3) and is started below.
            if(hasDownloading){
                info.downloadStatus = 4;
            }else{
                info.downloadStatus = 3;
            }
            info.fileLength = 0;
            info.fileName = fileName;
            // Built from the root path set by initDownloadinfo, joined directly with the subfolder
            // and the file name.
            info.filePath = DOWNLOAD_ROOT_PATH + DOWNLOAD_APP_PATH +fileName;
            info.startDownloadPos = 0;
            
            // Appended at the end, so its index is size()-1, which is the value given to the
            // Downloader below.
            sUnFinishedTaskList.add(info);
            /**
             * 插入数据库
             */
            DBManager.insert(DBManager.TableType.DOWNLOAD_TABLE, info);
            
            // Deletes any existing file at this path so the download begins from the start,
            // matching startDownloadPos 0.
            File file = new File(info.filePath);
            if(file.exists()){
                file.delete();
            }
            
            //没有正在下载的任务时立即启动
            if(!hasDownloading){
                sDownloader = new Downloader(info,sUnFinishedTaskList.size()-1,sDownloadListener);
                sDownloader.download();
            }
            return 8;
        }

    }
    
    public static void updateDownloadingTaskInfo(int taskindex,
            DownloadInfo taskinfo) {
        synchronized(sSyncObject){
            // An out-of-range index, or one that no longer holds this task after a removal, is
            // ignored without error.
            if (checkUnFinishedTaskValid(taskindex) && sUnFinishedTaskList.get(taskindex) == taskinfo) {
                // Setting the same object at the same index leaves the list unchanged; the lasting
                // effect is the database update.
                sUnFinishedTaskList.set(taskindex, taskinfo);
                DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, taskinfo);
            }
        }
    }
    
    /**
     * 移除下载项
     */
    public static void removeUnFinishedTask(int taskindex){
        synchronized(sSyncObject){
            if(checkUnFinishedTaskValid(taskindex)){
                DownloadInfo tmpinfo = sUnFinishedTaskList.get(taskindex);
                // Cancels sDownloader only when the removed task is running, taking it to be that
                // task's downloader. The cancel may change the status, so it is read first.
                boolean running = tmpinfo.downloadStatus == 3;
                if(running){
                    if (sDownloader != null) {
                        sDownloader.canceled();
                    }
                }
                
                // Removing the entry shifts every later task down one index. This is why
                // updateDownloadingTaskInfo also checks which object sits at the index.
                sUnFinishedTaskList.remove(taskindex);
                
                /**
                 * 移除数据库中数据
                 */
                DBManager.remove(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
                
                //删除文件
                File file = new File(tmpinfo.filePath);
                if (file.exists()) {
                    file.delete();
                }
                
                //移除正在下载的任务后启动下一个等待的任务
                if(running){
                    // A waiting task is started only when the removed task was the running one;
                    // removing a paused or waiting task starts nothing.
                    startNextTask();
                }
            }
        }

    }
    
    /**
     * 移除下载项
     */
    public static void removeFinishedTask(int taskindex,boolean removeFile){
        synchronized(sSyncObject){
            // Only checks that the list is non-empty, so taskindex must be in range, or Vector.get
            // throws ArrayIndexOutOfBoundsException.
            if(sFinishedTaskList!=null && sFinishedTaskList.size()>0){
                DownloadInfo endinfo = sFinishedTaskList.get(taskindex);
                sFinishedTaskList.remove(taskindex);
                /**
                 * 移除数据库中数据
                 */
                DBManager.remove(DBManager.TableType.DOWNLOAD_TABLE, endinfo);
                
                /**
                 * 删除文件
                 */
                if(removeFile){
                    //删除文件
                    File file = new File(endinfo.filePath);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Moves the task at taskindex to the end of the finished list with status 5. The index is not
     * checked, so it must be the task's current position.
     */
    public static void storeFinishedTask(int taskindex){
        synchronized(sSyncObject){
            DownloadInfo tmpinfo = sUnFinishedTaskList.get(taskindex);
            tmpinfo.downloadFinished = true;
            tmpinfo.downloadStatus = 5;
            sUnFinishedTaskList.remove(taskindex);
            sFinishedTaskList.add(tmpinfo);
            
            /**
             * 更新数据库
             */
            DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
        }
    }
    
    /**
     * Toggles a task's state: running (3) becomes paused (2) and the next waiting task starts;
     * paused becomes running, or waiting (4) if another task runs; waiting becomes paused. Any
     * other status, or an invalid index, returns 8 with nothing changed.
     */
    public static int changeTaskStatus(int taskindex){
        synchronized(sSyncObject){
            int resultStatus = 8;
            if(!checkUnFinishedTaskValid(taskindex)){
                return resultStatus;
            }
            
            DownloadInfo tmpinfo = sUnFinishedTaskList.get(taskindex);
            //如果下载中
            if(tmpinfo.downloadStatus == 3){
                resultStatus = 2;
                tmpinfo.downloadStatus = 2;
                
                sUnFinishedTaskList.set(taskindex, tmpinfo);
                
                /**
                 * 更新数据库
                 */
                DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
                
                //暂停当前下载
                if (sDownloader != null) {
                    // Pauses the downloader that was started last, after the database already
                    // records status 2.
                    sDownloader.pause();
                }
                /*
                 * 尝试启动下一个等待下载的任务
                 */
                startNextTask();
            }else if(tmpinfo.downloadStatus == 2){
                // tmpinfo is 2 here, so a status-3 entry found in this loop is always another
                // task. Example: with [A=2, B=3], changeTaskStatus(0) sets A to 4 and returns 4.
                boolean hasRunning = false;
                int size = sUnFinishedTaskList.size();
                for(int i = 0;i<size;i++){
                    DownloadInfo info = sUnFinishedTaskList.get(i);
                    //查看是否有正在运行的任务
                    if(info.downloadStatus == 3){
                        hasRunning = true;
                        break;
                    }
                }
                //没有正在运行的任务则直接启动
                if(!hasRunning){
                    resultStatus = 3;
                    tmpinfo.downloadStatus = 3;
                    
                    sUnFinishedTaskList.set(taskindex, tmpinfo);
                    
                    /**
                     * 更新数据库
                     */
                    DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
                    
                    sDownloader = new Downloader(tmpinfo,taskindex,sDownloadListener);
                    sDownloader.download();
                }else{
                    resultStatus = 4;
                    tmpinfo.downloadStatus = 4;
                    
                    sUnFinishedTaskList.set(taskindex, tmpinfo);
                    
                    /**
                     * 更新数据库
                     */
                    DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
                }
                
            }else if(tmpinfo.downloadStatus == 4){
                // A waiting task has had no Downloader created for it, so it only changes status
                // and is stored.
                resultStatus = 2;
                tmpinfo.downloadStatus = 2;
                
                sUnFinishedTaskList.set(taskindex, tmpinfo);
                
                /**
                 * 更新数据库
                 */
                DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, tmpinfo);
            }
            
            return resultStatus;
        }
    }
    
    /**
     * 启动第一个等待下载的任务
     */
    public static int startNextTask(){
        // Starts at most one task: the first with status 4 in list order. Example: [A=2, B=4, C=4]
        // makes B running and leaves C waiting. It does not check whether a task is already
        // running, and it always returns 0.
        int size = sUnFinishedTaskList.size();
        for(int i = 0;i<size;i++){
            DownloadInfo info = sUnFinishedTaskList.get(i);
            if(info.downloadStatus == 4){
                info.downloadStatus = 3;
                sUnFinishedTaskList.set(i, info);
                
                /**
                 * 更新数据库
                 */
                DBManager.update(DBManager.TableType.DOWNLOAD_TABLE, info);
                
                sDownloader = new Downloader(info,i,sDownloadListener);
                sDownloader.download();
                break;
            }
        }
        return 0;
    }
    
    
    private static boolean checkUnFinishedTaskValid(int taskindex) {
        // The methods that call this one already hold sSyncObject; Java monitors are reentrant, so
        // taking the lock again here does not block.
        synchronized (sSyncObject) {
            if (sUnFinishedTaskList == null || taskindex < 0
                    || taskindex >= sUnFinishedTaskList.size()) {
                return false;
            }
            return true;
        }
    }

}
