/*
 * Tests a download class, ZipDownload, against a small HTTP server that setUp starts on a free
 * local port, plus one test against the app's backend. The server has four paths. /broken cuts its
 * first answer short and then answers a Range request. /fail always returns 500. /slow trickles
 * the content out. /zip serves whatever bytes a test has put in zipped. Each download is a
 * Recorded, which logs every callback as a string. The tests start a download, wait through
 * Backend.await until a given event appears, and then check the events, the file written, the
 * Range headers seen and the count of active downloads.
 */
package com.elvovia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.elvovia.Backend;
import com.elvovia.base.BaseActivity;
import com.elvovia.ui.ProgressBarWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** A download of an app, keeping the events that it is handed. */
	public static class Recorded extends ZipDownload {
		/**
		 * Callback names in arrival order, such as "error 1". Tests compare this against whole
		 * lists, so an extra callback fails them. The list is synchronized because the test thread
		 * reads it while callbacks add to it.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		private final boolean unzip;

		public Recorded(File target, Map<String, File> names, long length, String url) {
			super(target, names, length, url, null, 0);
			// Zip handling is on only when a map of entry names to files is given; a null map
			// means a plain download.
			unzip = names != null;
		}

		@Override
		public void onStart() {
			events.add("start");
		}

		@Override
		public void onPrebuffered() {
			events.add("prebuffered");
		}

		@Override
		public void onDone() {
			events.add("done");
		}

		@Override
		public void onError(int code) {
			events.add("error " + code);
		}

		@Override
		protected boolean postProcess(File target) {
			// With no name map, post-processing is skipped and counts as success, so a plain file
			// ends in "done". With a map, ZipDownload's own postProcess decides; the zip test
			// shows that an entry missing from the map ends in "error 1".
			return !unzip || super.postProcess(target);
		}
	}

	private byte[] zipped;
	/**
	 * 20000 bytes whose values depend on their offset, so data written at the wrong position
	 * cannot match the expected array.
	 */
	private final byte[] content = new byte[20000];
	/**
	 * The Range header of each /broken request (null when absent) and "fail" for each /fail
	 * request, in arrival order.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Byte i holds the low eight bits of i*7; for example, i=40 gives 280, which becomes 24.
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		dir = RuntimeEnvironment.getApplication().getCacheDir();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/broken", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			if (range == null) {
				// the answer breaks off after a quarter
				ex.sendResponseHeaders(200, content.length);
				ex.getResponseBody().write(content, 0, 5000);
				ex.getResponseBody().flush();
			} else if (ex.getRequestURI().getQuery() != null) {
				// a server that ignores the range answers with the whole body
				ex.sendResponseHeaders(200, content.length);
				ex.getResponseBody().write(content);
			} else {
				// "bytes=" has six characters, so the start offset lies between it and the dash.
				// For "bytes=5000-20000" this gives 5000, and the handler answers 206 with the
				// remaining 15000 bytes.
				int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
				ex.sendResponseHeaders(206, content.length - from);
				ex.getResponseBody().write(content, from, content.length - from);
			}
			ex.close();
		});
		server.createContext("/fail", ex -> {
			ranges.add("fail");
			// A length of -1 means the response has no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, content.length);
			try {
				// Twenty pauses of 100 ms spread the 20000 bytes over about two seconds, so an
				// abort lands in the middle of the transfer.
				for (int i = 0; i < 20; i++) {
					ex.getResponseBody().write(content, i * 1000, 1000);
					ex.getResponseBody().flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// the client went away
			}
			ex.close();
		});
		server.createContext("/zip", ex -> {
			// zipped is read when the request arrives, so a test must set it before starting the
			// download.
			ex.sendResponseHeaders(200, zipped.length);
			ex.getResponseBody().write(zipped);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void await(Recorded download, String event) throws Exception {
		Backend.await(() -> download.events.contains(event));
	}

	@Test
	public void downloadsFromTheBackendWithProgressAndPrebuffer() throws Exception {
		// The source file is read from stubs/backend under the working directory and fetched by
		// the same path from BaseActivity.SECURE.
		Backend.start();
		File source = new File("stubs/backend/z/images/cover.png");
		File target = new File(dir, "cover.png");
		Recorded download = new Recorded(target, null, source.length(), BaseActivity.SECURE + "/z/images/cover.png");
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		download.setProgress(new ProgressBarWrapper(bar));
		download.setPrebuffer(100);
		// Buffering is reported as soon as a prebuffer is set, before any byte arrives, and is
		// false again once the download is done.
		assertTrue(download.isBuffering());
		download.resume();
		await(download, "done");
		assertEquals(List.of("start", "prebuffered", "done"), download.events);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		// The bar's progress ends at the file's length in bytes.
		assertEquals(source.length(), bar.getProgress());
		assertFalse(download.isBuffering());
	}

	@Test
	public void resumesWithARangeAfterABrokenAnswer() throws Exception {
		File target = new File(dir, "broken.bin");
		// a partial file of another size is not kept
		Files.write(target.toPath(), new byte[content.length + 5]);
		Recorded download = new Recorded(target, null, content.length, url("/broken"));
		download.resume();
		await(download, "done");
		assertNull(ranges.get(0));
		// The resumed request may start at any positive offset, since how much of the cut-off
		// answer was kept is not fixed. Its end is the full length, 20000.
		assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9][0-9]*-20000"));
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));

		// the whole body of a server that ignores the range is written from the start
		target = new File(dir, "whole.bin");
		// With the query, the first answer is still cut off, but the retry gets a full 200 body.
		// The file must equal content, so that body replaces the kept part rather than being
		// appended to it.
		download = new Recorded(target, null, content.length, url("/broken?whole"));
		download.resume();
		await(download, "done");
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void retriesUpToMaxRetryThenFails() throws Exception {
		Recorded download = new Recorded(new File(dir, "fail.bin"), null, 100, url("/fail"));
		// Two retries after the first try give three requests to /fail, each recorded as "fail".
		download.setMaxRetry(2);
		download.resume();
		await(download, "error 1");
		assertEquals(3, ranges.size());
		// No data ever arrives, so "prebuffered" never fires, and onError gets code 1.
		assertEquals(List.of("start", "error 1"), download.events);

		// a target that can't be made fails the same way
		File blocker = new File(dir, "blocker");
		// blocker is a plain file, so no path beneath it can be created.
		Files.write(blocker.toPath(), new byte[1]);
		download = new Recorded(new File(blocker, "fail.bin"), null, 100, url("/fail"));
		download.resume();
		await(download, "error 1");
		// Failed downloads leave the active count back at zero.
		assertEquals(0, Download.getActivesDownload());
	}

	@Test
	public void abortStopsQuietly() throws Exception {
		Recorded download = new Recorded(new File(dir, "slow.bin"), null, content.length, url("/slow"));
		download.resume();
		// Waits until some bytes have arrived, so the abort interrupts a running transfer.
		Backend.await(() -> download.getCurrent() > 0);
		download.abort();
		Backend.await(() -> !download.isDownloading() && !download.events.isEmpty());
		// with no prebuffer set, the first read counts as prebuffered; neither done nor error follows
		assertEquals(List.of("start", "prebuffered"), download.events);
		assertEquals(0, Download.getActivesDownload());
	}

	/**
	 * Each entry's content is its own name in UTF-8, so an extracted file can be checked against
	 * the entry it came from.
	 */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void zipEntriesGoToTheirFilesAndAnUnknownOneFails() throws Exception {
		Map<String, File> names = new HashMap<String, File>();
		names.put("a.txt", new File(dir, "first.txt"));
		names.put("b.txt", new File(dir, "second.txt"));
		zipped = zip("a.txt", "b.txt");
		Recorded download = new Recorded(new File(dir, "ok.zip"), names, zipped.length, url("/zip"));
		download.sync();
		await(download, "done");
		// Entry b.txt is written to second.txt, the file the map names for it.
		assertEquals("b.txt", new String(Files.readAllBytes(names.get("b.txt").toPath()), "UTF-8"));

		// c.txt has no file in the map, so the download must end in an error.
		zipped = zip("a.txt", "c.txt");
		download = new Recorded(new File(dir, "bad.zip"), names, zipped.length, url("/zip"));
		download.sync();
		await(download, "error 1");
	}
}
