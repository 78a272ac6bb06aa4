/*
 * Downloads one file to a given path on a background thread. Progress is reported through a
 * Handler created on the thread that called download, so callbacks arrive on that thread. run
 * checks for the card, connects (through the carrier proxy when NetworkUtil reports a wap
 * network), compares free space with the content length, then streams the body to the file. Each
 * status travels as Message.what with the percentage as arg1, and reaches onDownloadStatusChanged
 * with a fixed 0 as its second argument.
 */
package com.cyveno.client.market.download;

import android.os.Handler;
import android.os.Message;

import com.cyveno.client.market.GlobalConfig;
import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;
import com.cyveno.client.market.util.Utily;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 商店升级包下载。在新线程中下载，在调用者线程通知状态(与Downloader相同)：<br>
 * 10 开始下载前，3 下载进度，5 下载完成，6 下载失败，1 没有SD卡，0 SD卡空间不足
 */
public class UpdateDownloader implements Runnable {
	private static final int BUFFER_SIZE = 4 * 1024;

	private Object mTag;
	private String mUrl;
	private String mSaveFile;
	private DownloadListener mDownloadListener;
	private Handler mHandler;

	public void download(Object tag, String url, DownloadListener listener, String saveFile) {
		mTag = tag;
		mUrl = url;
		mDownloadListener = listener;
		mSaveFile = saveFile;
		// new Handler() binds to the calling thread's Looper, so download must be called from a
		// thread that has one, normally the main thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mDownloadListener != null) {
					mDownloadListener.onDownloadStatusChanged(mTag, 0, msg.what, msg.arg1, mSaveFile);
				}
			}
		};
		new Thread(this).start();
	}

	private void sendStatus(int status, int percent) {
		mHandler.sendMessage(mHandler.obtainMessage(status, percent, 0));
	}

	@Override
	public void run() {
		if (Utily.getSDPath() == null) {
			sendStatus(1, 0);
			return;
		}
		sendStatus(10, 0);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mUrl);
			if (NetworkUtil.isDefaultWap(MainApplication.getInstance())) {
				conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(NetworkUtil.getDefaultWapProxy(), NetworkUtil.getDefaultWapPort())));
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(GlobalConfig.HTTP_CONNECTION_TIMEOUT);
			conn.setReadTimeout(GlobalConfig.HTTP_CONNECTION_TIMEOUT);
			// getContentLength gives -1 when the server sends no length. In that case
			// checkSDStorageAvailable passes whenever the card is mounted, and no status 3 is sent
			// before completion.
			long fileLength = conn.getContentLength();
			if (!Utily.checkSDStorageAvailable(fileLength)) {
				sendStatus(0, 0);
				return;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(mSaveFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			long readTotal = 0;
			int percent = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				readTotal += len;
				// Status 3 is sent only when the whole-number percentage changes, so at most about
				// 100 times. For example, with 1,000,000 bytes and full 4096-byte reads, the third
				// read reaches 12,288 bytes, which is 1%.
				int newPercent = fileLength > 0 ? (int) (readTotal * 100 / fileLength) : 0;
				if (newPercent != percent) {
					percent = newPercent;
					sendStatus(3, percent);
				}
			}
			fos.close();
			is.close();
			sendStatus(5, 100);
		} catch (Exception e) {
			LogUtil.i(">>>>>update download exception:" + e.toString());
			sendStatus(6, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
