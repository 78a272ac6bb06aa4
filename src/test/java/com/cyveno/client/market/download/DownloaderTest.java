/*
 * Runs Downloader directly on hand-made tasks to check resuming from a partial file, a server that
 * ignores ranges, a missing file, and missing storage. task() registers each task in the manager's
 * unfinished list with status 3 and a "t-" file name. start() passes that list index to the
 * Downloader and records every report as {status, percent}. lastStatus() lets the tests poll for
 * the final status.
 */
package com.cyveno.client.market.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Environment;

import com.cyveno.client.market.MarketTestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest extends MarketTestSupport {
	/**
	 * One {status, percent} pair per report, in the order they arrived.
	 */
	private final List<int[]> events = new ArrayList<>();

	@Before
	public void setUpManager() {
		DownloadManager.initDownloadinfo(context());
	}

	@Test
	public void resumesFromThePartialFileAndEndsWithTheServersBytes() throws Exception {
		byte[] apk = Files.readAllBytes(Paths.get("stubs/files/campus-large.apk"));
		DownloadInfo info = task("campus-large.apk", apk.length);
		// Only the first 102,400 bytes are on disk. The first report of 33 percent shows that the
		// bytes already there count toward progress; that fits a file about three times that size.
		Files.write(Paths.get(info.filePath), Arrays.copyOf(apk, 102400));
		start(info);
		waitFor(() -> lastStatus() == 5);
		assertArrayEquals(new int[] { 3, 33 }, events.get(0));
		// The second-to-last report is 100 percent while running (3), and the last is the
		// finishing status 5.
		assertArrayEquals(new int[] { 3, 100 }, events.get(events.size() - 2));
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(info.filePath)));
		assertSame(info, DownloadManager.getFinishedTaskList().get(0));
	}

	@Test
	public void resumeAgainstAServerWithoutRangesKeepsOnlyTheWholeBody() throws Exception {
		// the market's business answers ignore Range and always carry the whole body
		String url = "http://m.university.example/cyveno/core/android/market/none";
		byte[] body;
		try (InputStream in = new URL(url).openStream()) {
			body = in.readAllBytes();
		}
		DownloadInfo info = task("campus-none.apk", body.length);
		info.downloadUrl = url;
		// Ten stale bytes are left on disk. Because the server resends the whole body, the file
		// equals the body only if those bytes are dropped and not appended to.
		Files.write(Paths.get(info.filePath), Arrays.copyOf(body, 10));
		start(info);
		waitFor(() -> lastStatus() == 5);
		assertArrayEquals(body, Files.readAllBytes(Paths.get(info.filePath)));
	}

	@Test
	public void missingFileEndsWithStatus9AndNoStorageWithStatus1() {
		DownloadInfo missing = task("campus-missing.apk", 0);
		start(missing);
		// Waits past status 3, the running status, for the first status that ends the task.
		waitFor(() -> lastStatus() != -1 && lastStatus() != 3);
		assertEquals(9, lastStatus());
		// The final status is also stored on the task object, not only reported.
		assertEquals(9, missing.downloadStatus);

		events.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start(task("campus-small.apk", 0));
		waitFor(() -> lastStatus() != -1);
		// Without storage the downloader sends exactly one report, status 1, and does nothing
		// else.
		assertEquals(1, events.size());
		assertEquals(1, lastStatus());
	}

	private static DownloadInfo task(String name, long length) {
		DownloadInfo info = new DownloadInfo();
		info.downloadUrl = "http://m.university.example/cyveno/files/" + name;
		info.fileName = "t-" + name;
		info.filePath = DownloadManager.DOWNLOAD_ROOT_PATH + DownloadManager.DOWNLOAD_APP_PATH + info.fileName;
		info.fileLength = length;
		info.downloadStatus = 3;
		DownloadManager.getUnFinishedTaskList().add(info);
		return info;
	}

	private void start(DownloadInfo info) {
		new Downloader(info, DownloadManager.getUnFinishedTaskList().indexOf(info),
				(tag, index, status, percent, path) -> events.add(new int[] { status, percent })).download();
	}

	/**
	 * -1 marks "no report yet", so waits can tell it apart from any real status.
	 */
	private int lastStatus() {
		return events.isEmpty() ? -1 : events.get(events.size() - 1)[0];
	}
}
