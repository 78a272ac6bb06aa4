/*
 * Checks DownloadManager's task lists and its status reports. Every test starts by re-initialising
 * the manager and routing its listener into events as "status fileName" strings. task() puts
 * unfinished entries straight into the manager's list to set up a state, and finishedFlag reads
 * the download table to confirm what was stored. Statuses 3 and 5 are the ones reported during and
 * at the end of a download, and addTask returns 8 or 4 depending on whether the URL is new or
 * already queued.
 */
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
	/**
	 * The file behind this URL is 61,440 bytes long, as checked after the download.
	 */
	static final String SMALL = "http://m.university.example/cyveno/files/campus-small.apk";

	/**
	 * Each entry is the reported status, a space, and the file name, for example "5 s1.apk".
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUpManager() {
		DownloadManager.initDownloadinfo(context());
		DownloadManager.setDownloadListener((tag, index, status, percent, path) -> events.add(status + " " + new File(path).getName()));
	}

	@Test
	public void newTaskRunsToTheEndAndIsThenFinished() {
		// A URL the manager has not seen before gets 8 from addTask and starts downloading
		// straight away.
		assertEquals(8, DownloadManager.addTask(SMALL, "s1.apk"));
		waitFor(() -> events.contains("5 s1.apk"));
		assertTrue(events.contains("3 s1.apk"));
		// Once done, the task moves from the unfinished list to the finished list, and its table
		// row is flagged 1.
		assertTrue(DownloadManager.getUnFinishedTaskList().isEmpty());
		DownloadInfo done = DownloadManager.getFinishedTaskList().get(0);
		assertEquals(SMALL, done.downloadUrl);
		assertEquals(61440, new File(done.filePath).length());
		assertEquals(1, finishedFlag(SMALL).intValue());
	}

	@Test
	public void pausedTaskAddedAgainWaitsForTheRunningOneAndStartsWhenThatIsRemoved() {
		task("campus-large.apk", "run.apk", 3);
		DownloadInfo paused = task("campus-small.apk", "s2.apk", 2);
		// Re-adding the paused task's URL returns 4 and sets that same task to 4. It reports
		// nothing while the status-3 task holds the run.
		assertEquals(4, DownloadManager.addTask(SMALL, "s2.apk"));
		assertEquals(4, paused.downloadStatus);
		assertTrue(events.isEmpty());

		// Removing index 0, the running task, lets the waiting one start and run to the end.
		DownloadManager.removeUnFinishedTask(0);
		waitFor(() -> events.contains("5 s2.apk"));
		// The finished list holds the very object that was paused, not a copy.
		assertEquals(paused, DownloadManager.getFinishedTaskList().get(0));
		assertTrue(DownloadManager.getUnFinishedTaskList().isEmpty());
	}

	/** Puts an unfinished task in the manager's list, as an earlier addTask left it. */
	private static DownloadInfo task(String name, String fileName, int status) {
		DownloadInfo info = new DownloadInfo();
		info.downloadUrl = "http://m.university.example/cyveno/files/" + name;
		info.fileName = fileName;
		info.filePath = DownloadManager.DOWNLOAD_ROOT_PATH + DownloadManager.DOWNLOAD_APP_PATH + fileName;
		info.downloadStatus = status;
		DownloadManager.getUnFinishedTaskList().add(info);
		return info;
	}

	/** The downloadfinished column of the url's download_tbl row, null without a row. */
	private static Integer finishedFlag(String url) {
		// Scans every row of the table; the cursor is closed by the try-with-resources block.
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
