package com.cyveno.client.market.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyveno.client.market.MarketTestSupport;
import com.cyveno.client.market.db.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends MarketTestSupport {
	static final String SMALL = "http://m.university.example/cyveno/files/campus-small.apk";
	static final String LARGE = "http://m.university.example/cyveno/files/campus-large.apk";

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

		events.clear();
		assertEquals(5, DownloadManager.addTask(SMALL, "s2.apk"));
		assertEquals(List.of("5 s1.apk"), events);
		assertEquals(1, DownloadManager.getFinishedTaskList().size());
	}

	@Test
	public void secondTaskWaitsForTheRunningOne() {
		assertEquals(8, DownloadManager.addTask(LARGE, "l.apk"));
		Vector<DownloadInfo> tasks = DownloadManager.getUnFinishedTaskList();
		// until the first task's downloader has taken it up (Vector.get reads it afresh)
		for (long end = System.currentTimeMillis() + 20000; tasks.get(0).downloadStatus == 3 && tasks.get(0).startDownloadPos == 0
				&& System.currentTimeMillis() < end;) {
			Thread.onSpinWait();
		}
		assertEquals(8, DownloadManager.addTask(SMALL, "s.apk"));
		int second = DownloadManager.getUnFinishedTaskList().get(1).downloadStatus;
		waitFor(() -> events.contains("5 l.apk") && events.contains("5 s.apk"));
		assertEquals(4, second);
		assertTrue(events.indexOf("5 l.apk") < events.indexOf("3 s.apk"));
		assertEquals(2, DownloadManager.getFinishedTaskList().size());
		assertEquals(307200, new File(DownloadManager.getFinishedTaskList().get(0).filePath).length());
	}

	@Test
	public void changeTaskStatusPausesResumesAndHoldsWaitingTasks() {
		DownloadManager.addTask(LARGE, "l.apk");
		DownloadInfo large = DownloadManager.getUnFinishedTaskList().get(0);
		waitFor(() -> large.startDownloadPos > 0);
		DownloadManager.addTask(SMALL, "s.apk");
		assertEquals(4, DownloadManager.getUnFinishedTaskList().get(1).downloadStatus);
		assertEquals(2, DownloadManager.changeTaskStatus(1));
		assertEquals(2, DownloadManager.changeTaskStatus(0));
		waitFor(() -> events.contains("2 l.apk"));
		long part = new File(large.filePath).length();
		assertTrue(part > 0 && part < 307200);
		assertFalse(events.contains("3 s.apk"));

		assertEquals(3, DownloadManager.changeTaskStatus(1));
		waitFor(() -> events.contains("5 s.apk"));
		assertEquals(2, large.downloadStatus);

		DownloadManager.removeUnFinishedTask(0);
		assertTrue(DownloadManager.getUnFinishedTaskList().isEmpty());
		assertNull(finishedFlag(LARGE));
		assertFalse(new File(large.filePath).exists());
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
