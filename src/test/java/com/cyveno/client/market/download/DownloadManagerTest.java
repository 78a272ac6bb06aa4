package com.cyveno.client.market.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.db.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends MarketTestSupport {
	static final String SMALL = "http://m.university.example/cyveno/files/campus-small.apk";

	private final List<String> events = new ArrayList<>();

	@Before
	public void setUpManager() {
		DownloadManager.initDownloadinfo(context());
		DownloadManager.setDownloadListener((tag, index, status, percent, path) -> events.add(status + " " + new File(path).getName()));
	}

	@Test
	public void newTaskRunsToTheEndAndIsThenFinished() {
		assertEquals(8, DownloadManager.addTask(SMALL, "s1.apk"));
		waitFor(() -> events.contains("5 s1.apk"));
		assertTrue(events.contains("3 s1.apk"));
		assertTrue(DownloadManager.getUnFinishedTaskList().isEmpty());
		DownloadInfo done = DownloadManager.getFinishedTaskList().get(0);
		assertEquals(SMALL, done.downloadUrl);
		assertEquals(61440, new File(done.filePath).length());
		assertEquals(1, finishedFlag(SMALL).intValue());
	}

	/** The downloadfinished column of the url's download_tbl row, null without a row. */
	private static Integer finishedFlag(String url) {
		try (Cursor c = DBManager.getAllData(DBManager.TableType.DOWNLOAD_TABLE)) {
			while (c.moveToNext()) {
				if (url.equals(c.getString(c.getColumnIndex("url")))) {
					return c.getInt(c.getColumnIndex("downloadfinished"));
				}
			}
			return null;
		}
	}
}
