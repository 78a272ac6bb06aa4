/*
 * Stores downloaded images and serialized DataCacheModel objects as files under the app's cache
 * directory, in image/ and data/ subfolders created when the class loads. Each file is named by
 * the decimal String.hashCode of its URL, so a lookup needs the identical URL string, and two URLs
 * with equal hashes share one file. saveImage, getImage, saveData and getData all lock one shared
 * monitor, so none of them interleaves with another on a file. clearImageCacheByTime runs without
 * that lock and deletes images whose modification time is six or more days old.
 */
package com.cyveno.client.market.cache;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyveno.client.market.MainApplication;
import com.cyveno.client.market.util.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheManager {
	/**
	 * Resolved when the class is first loaded, so MainApplication.getInstance() must already
	 * return the application at that point.
	 */
	private static String CACHE_PATH = MainApplication.getInstance()
			.getCacheDir().getAbsolutePath();
	private static String CACHE_IMAGE_PATH = CACHE_PATH + "/image/";
	private static String CACHE_DATA_PATH = CACHE_PATH + "/data/";

	/**
	 * The single monitor shared by the save and get methods for both images and data.
	 */
	private static Object sObject = new Object();

	static {
		File f = new File(CACHE_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}

		File fi = new File(CACHE_IMAGE_PATH);
		if (!fi.exists()) {
			fi.mkdirs();
		}

		File fd = new File(CACHE_DATA_PATH);
		if (!fd.exists()) {
			fd.mkdirs();
		}
	}

	public static void saveImage(String picUrl, byte[] img) {
		synchronized (sObject) {
			if (img != null) {
				String keyValue = String.valueOf(picUrl.hashCode());
				String path = CACHE_IMAGE_PATH + keyValue;
				try {
					File f = new File(path);

					// Removes an older copy first, so the new bytes are not written on top of it.
					if (f.exists()) {
						f.delete();
					}

					// Closed also when the write fails.
					try (DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(path))) {
						dos.write(img);
						dos.flush();
					}

					long lastModifiedTime = System.currentTimeMillis();
					// This is the time clearImageCacheByTime measures age from, so re-saving an
					// image resets its age.
					f.setLastModified(lastModifiedTime);
				} catch (FileNotFoundException e) {
					// If the file cannot be opened, nothing was written, so there is nothing to
					// remove.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A partly written image is no image.
					new File(path).delete();
				}
			}
		}
	}

	public static Drawable getImage(String picUrl) {
		synchronized (sObject) {
			String keyValue = String.valueOf(picUrl.hashCode());
			String path = CACHE_IMAGE_PATH + keyValue;
			File file = new File(path);

			if (!file.exists()) {
				return null;
			}

			// An OutOfMemoryError while decoding is reported as a miss (null), and ImageCache then
			// downloads the image again.
			try {
				return new BitmapDrawable(BitmapFactory.decodeFile(path));
			} catch (OutOfMemoryError e) {
				return null;
			}
		}
	}

	public static void clearImageCacheByTime(long currentTime) {
		File f = new File(CACHE_IMAGE_PATH);

		File[] fs = f.listFiles();
		if (fs == null) {
			return;
		}

		for (int i = 0; i < fs.length; i++) {
			File tmpFile = fs[i];
			LogUtil.i(">>>>>image cache check file:" + tmpFile.getAbsolutePath());
			long fileTime = tmpFile.lastModified();

			// Whole days by integer division by 86,400,000 ms: an age of 5 days 23 hours gives 5
			// and is kept, while exactly 6 days gives 6 and is deleted. A timestamp later than
			// currentTime gives a negative age and is kept.
			long dayDiffer = (currentTime - fileTime) / (1000 * 3600 * 24);
			if (dayDiffer >= 6) {
				LogUtil.i(">>>>>>image cache delete file:" + tmpFile.getAbsolutePath() + ">>day differ:" + dayDiffer);
				tmpFile.delete();
			}
		}
	}

	public static void saveData(String url, DataCacheModel dataCacheModel) {
		synchronized (sObject) {
			// A null model or null content writes nothing and leaves any existing file in place.
			if (dataCacheModel != null && dataCacheModel.content != null) {
				String keyValue = String.valueOf(url.hashCode());
				String path = CACHE_DATA_PATH + keyValue;
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}

				try {
					// Closed also when writing fails; a truncated file is removed.
					try (FileOutputStream fos = new FileOutputStream(path);
							ObjectOutputStream ops = new ObjectOutputStream(fos)) {
						ops.writeObject(dataCacheModel);
						ops.flush();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns null when no file exists or the file cannot be opened, read or deserialized, so
	 * callers treat all of these cases as having no cached copy.
	 */
	public static DataCacheModel getData(String url) {
		synchronized (sObject) {
			String keyValue = String.valueOf(url.hashCode());
			String path = CACHE_DATA_PATH + keyValue;
			File file = new File(path);

			if (!file.exists()) {
				return null;
			}

			try {
				// Closed also when the file cannot be read back.
				try (FileInputStream fis = new FileInputStream(path);
						ObjectInputStream ops = new ObjectInputStream(fis)) {
					return (DataCacheModel) ops.readObject();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
