/*
 * Downloads one task's file over HTTP on a background thread and resumes from the bytes already on
 * disk. run() opens the local file, takes its length as the resume offset, then loops between a
 * connect phase that issues a Range request and a read phase that appends 4 KB chunks. After each
 * chunk it saves the new offset and status through DownloadManager. Status changes are posted as
 * messages to a Handler, which forwards them to the listener and starts the next queued task after
 * codes 5 and 9. pause() and canceled() set flags and close the stream so that a blocked read
 * fails and the loop ends.
 */
package com.cyveno.client.market.download;

import android.os.Handler;
import android.os.Message;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;
import com.cyveno.client.market.util.Utily;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class Downloader implements Runnable {

	private String mUrl;
	private String mFilePath;
	/**
	 * Bytes requested per read. Each chunk written also triggers one saved update of the task
	 * info.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;
	private InputStream mDownloadInputStream = null;
	private int mDownloadPercent;
	private boolean bCanceled;
	private boolean bPaused;

	private DownloadInfo mDownloadInfo;
	private DownloadListener mDownloadListener;
	private Handler mHandler;
	private int mDownloadInfoIndex;
	/**
	 * The last percentage posted, so progress messages go out only when the whole-number percent
	 * changes.
	 */
	private int mPreDownloadPercent;

	public Downloader(DownloadInfo downloadInfo, int downloadInfoIndex,DownloadListener downloadListener) {
		this.mDownloadInfo = downloadInfo;
		this.mDownloadInfoIndex = downloadInfoIndex;
		this.mDownloadListener = downloadListener;
		bCanceled = false;

		// A Handler built without a Looper binds to the constructing thread's Looper, so the
		// Downloader must be created on a thread that has one. Messages posted from run() are then
		// handled on that thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (mDownloadListener != null) {
					mDownloadListener.onDownloadStatusChanged(null, mDownloadInfoIndex, msg.what, (Integer) msg.obj,mFilePath);
				}
				switch (msg.what) {
				// 一轮下载完毕需要轮询下载队列
				case 5:
				// Only end of stream (5) and resource not found (9) advance the queue; failures,
				// pauses and cancels do not.
				case 9:
					DownloadManager.startNextTask();
					break;
				}
			};
		};
	}
	
	public void setmDownloadListener(DownloadListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	/**
	 * Resets the flags and progress, then runs run() on a new thread. synchronized(this) in run()
	 * makes repeated calls on one instance run one after another.
	 */
	public void download() {
		mUrl = mDownloadInfo.downloadUrl;
		mFilePath = mDownloadInfo.filePath;
		bCanceled = false;
		bPaused = false;
		mDownloadPercent = 0;
		mPreDownloadPercent =0;
		new Thread(this).start();
	}

	/**
	 * Closing the stream makes a blocked read throw. The catch block then counts a retry, and the
	 * bCanceled check after it posts code 7 and leaves the loop.
	 */
	public void canceled() {
		bCanceled = true;
		try {
			if (mDownloadInputStream != null) {
				mDownloadInputStream.close();
				mDownloadInputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After the forced read failure, the catch sets bInitConnection from bPaused. The next pass
	 * then takes the pause branch and posts code 2 instead of reconnecting.
	 */
	public void pause() {
		bPaused = true;
		try {
			if (mDownloadInputStream != null) {
				mDownloadInputStream.close();
				mDownloadInputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			// 没SD卡
			if (Utily.getSDPath() == null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				msg.obj = 0;
				mHandler.sendMessage(msg);
				return;
			}

			HttpURLConnection conn = null;
			RandomAccessFile accessFile = null;

			File file = new File(mFilePath);
			try {
				accessFile = new RandomAccessFile(file, "rwd");
				// Bytes already on disk are the resume offset, so a partial file from an earlier
				// run is continued rather than replaced.
				mDownloadInfo.startDownloadPos = accessFile.length(); 
			} catch (Exception ex) {
				ex.printStackTrace();
				
				mDownloadInfo.downloadStatus = 7;
				DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
				
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				msg.obj = 0;
				mHandler.sendMessage(msg);
				return;
			}

			if (mDownloadInfo.fileLength != 0) {
				// For example, 300 bytes on disk of a 1200-byte file gives 300*100/1200 = 25.
				mDownloadPercent = (int) (mDownloadInfo.startDownloadPos * 100 / mDownloadInfo.fileLength);
			} else {
				mDownloadPercent = 0;
			}
			
			mDownloadInfo.downloadStatus = 10;
			DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
			Message msg = mHandler.obtainMessage();
			msg.what = 3;
			msg.obj = mDownloadPercent;
			mHandler.sendMessage(msg);

			URL url;
			// 是否初始化连接成功
			boolean bInitConnection = false;
			// Starts as an error, so any break that does not clear it is reported as a failure
			// after the loop.
			DownloadError errorOccur = new DownloadError();
			errorOccur.setErrorOccur(true);
			long readTotalCnt = mDownloadInfo.startDownloadPos;
			// 如果重连超过3次则下载失败
			int retryCount = 0;
			// While bInitConnection is false, each pass (re)connects. Once it is true, each pass
			// reads one chunk or ends the loop.
			while (true) {
				try {
					if (bInitConnection) {
						msg = mHandler.obtainMessage();

						if (bPaused) {
							mDownloadInfo.downloadStatus = 2;
							DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
							
							msg.what = 2;
							msg.obj = mDownloadPercent;
							mHandler.sendMessage(msg);
							errorOccur.setErrorOccur(false);
							break;
						}

						byte[] byteBuf = new byte[BUFFER_SIZE];
						int realReadCnt = mDownloadInputStream.read(byteBuf);
						if (realReadCnt == -1) {
							retryCount = 0;
							mDownloadInfo.downloadStatus = 5;
							DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
							DownloadManager.storeFinishedTask(mDownloadInfoIndex);
							
							msg = mHandler.obtainMessage();
							msg.what = 5;
							msg.obj = mDownloadPercent;
							mHandler.sendMessage(msg);
							errorOccur.setErrorOccur(false);
							break;
						}

						// Reset after each good read, so the retry limit counts only failures in a
						// row.
						retryCount = 0;
						readTotalCnt += realReadCnt;
						accessFile.write(byteBuf, 0, realReadCnt);
						msg = mHandler.obtainMessage();
						// 文件总长未知时进度为0
						mDownloadPercent = mDownloadInfo.fileLength > 0 ? (int) (readTotalCnt * 100 / mDownloadInfo.fileLength) : 0;
						msg.what = 3;
						msg.obj = mDownloadPercent;
						if(mPreDownloadPercent != mDownloadPercent){
							mPreDownloadPercent  = mDownloadPercent;
							mHandler.sendMessage(msg);
						}
						mDownloadInfo.downloadStatus = 3;
						// Saving the offset after each chunk lets a later run resume exactly where
						// this write ended.
						mDownloadInfo.startDownloadPos = readTotalCnt;
						DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
					} else {
						// On a retry the previous file, stream and connection are closed before
						// reopening.
						if (accessFile != null) {
							accessFile.close();
						}

						if (mDownloadInputStream != null) {
							mDownloadInputStream.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
						accessFile = new RandomAccessFile(file, "rwd");
						// Seeking to the resume offset makes new bytes follow those already
						// written.
						accessFile.seek(mDownloadInfo.startDownloadPos);
						url = new URL(mUrl);
						if (NetworkUtil.isDefaultWap(MainApplication.getInstance())) {
							Proxy proxy = new Proxy(Proxy.Type.HTTP, 
									new InetSocketAddress(NetworkUtil.getDefaultWapProxy(),
												NetworkUtil.getDefaultWapPort()));
							conn = (HttpURLConnection) url.openConnection(proxy);
						} else {
							conn = (HttpURLConnection) url.openConnection();
						}
						
						conn.setConnectTimeout(GlobalConfig.HTTP_CONNECTION_TIMEOUT);
						conn.setReadTimeout(GlobalConfig.HTTP_CONNECTION_TIMEOUT);
						// The Range header is sent only when the total length is known. For
						// example, offset 300 and length 1200 send "bytes=300-1200".
						if (0 != mDownloadInfo.fileLength) {
							// Range的包装为[size,end] ,start从0开始
							conn.setRequestProperty("Range", "bytes=" + mDownloadInfo.startDownloadPos + "-" + mDownloadInfo.fileLength);
						}
						conn.connect();

						// HttpURLConnection throws FileNotFoundException here for a 404 or 410
						// response, which the first catch block treats as final.
						mDownloadInputStream = conn.getInputStream();
						// 服务器忽略Range返回整个文件时从头写入
						if (mDownloadInfo.startDownloadPos > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							mDownloadInfo.startDownloadPos = 0;
							readTotalCnt = 0;
							accessFile.setLength(0);
						}
						// The value is -1 when the server gives no length. For a partial response
						// it counts only the remaining bytes, which is why it is saved only when
						// no length was known before.
						long fileLength = conn.getContentLength();
						LogUtil.i(">>>>download file length:" + fileLength);
						// 如果是第一次下载，文件总长就保存到任务信息中去（服务器没有给出长度时不保存）
						if (mDownloadInfo.fileLength <= 0 && fileLength > 0) {
							mDownloadInfo.fileLength = fileLength;
							DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
						}

						if (Utily.checkSDStorageAvailable(fileLength)) {
							bInitConnection = true;
						} else {
							// SD卡存储空间不足
							mDownloadInfo.downloadStatus = 7;
							DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);

							msg = mHandler.obtainMessage();
							msg.what = 0;
							msg.obj = mDownloadPercent;
							mHandler.sendMessage(msg);
							
							if (mDownloadInputStream != null) {
								mDownloadInputStream.close();
							}
							conn.disconnect();
							accessFile.close();
							return;
						}
					}
				} catch (FileNotFoundException e) {
					// 资源不存在时不再重连
					LogUtil.i(">>>>>download exception FileNotFoundException:" + e.toString());
					// No retry is made. The error type later maps to status and message 9.
					errorOccur.setErrorOccur(true);
					errorOccur.errorType = DownloadError.ErrorType.ERROR_FILE_NOT_FOUND;
					break;
				} catch (Exception e) {
					LogUtil.i(">>>>>download exception:" + e.toString());
					// Failures in a row raise retryCount from 0 to 3, so the fourth one in a row
					// ends the download as a failure.
					if (retryCount >= 3) {
						errorOccur.setErrorOccur(true);
						break;
					} else {
						LogUtil.i(">>>>download process will retry for :" + (retryCount + 1));
						retryCount++;
						// 暂停关闭了流时，下一轮按暂停结束而不重连
						bInitConnection = bPaused;
					}
				}

				// Checked after every pass, including one that ended in a caught exception, so a
				// cancel stops the loop even while retries remain.
				if (bCanceled) {
					mDownloadInfo.downloadStatus = 7;
					DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);

					msg = mHandler.obtainMessage();
					msg.what = 7;
					msg.obj = mDownloadPercent;
					mHandler.sendMessage(msg);
					errorOccur.setErrorOccur(false);
					break;
				}
			}

			// 关闭流
			try {
				if (mDownloadInputStream != null) {
					mDownloadInputStream.close();
					mDownloadInputStream = null;
				}
				accessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (conn != null) {
				conn.disconnect();
			}
			
			//如果下载失败，则更新任务信息并通知
			if (errorOccur.isError) {
				msg = mHandler.obtainMessage();
				switch (errorOccur.errorType) {
				case ERROR_FILE_NOT_FOUND:
					msg.what = 9;
					mDownloadInfo.downloadStatus = 9;
					break;
				default:
					mDownloadInfo.downloadStatus = 7;
					msg.what = 6;
					break;
				}
				msg.obj = mDownloadPercent;
				DownloadManager.updateDownloadingTaskInfo(mDownloadInfoIndex, mDownloadInfo);
				mHandler.sendMessage(msg);
			}
		}//synchronized

	}

}
