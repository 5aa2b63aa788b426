/*
 * Checks the stored request queue against a local HTTP server whose answer code each test sets. A
 * 200 empties the stored list, a 500 keeps the request stored and retried until it is delivered,
 * and a 401 drops it. The stored list is read back from the preferences under "aq.queue." plus the
 * queue name, while Backend.await runs the main looper as the queue works.
 */
package com.androidquery.callback;

import static org.junit.Assert.assertEquals;

import com.elvovia.Backend;
import com.elvovia.util.PrefUtility;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AjaxQueueTest {

	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Read on the server's own thread, hence volatile; it starts at 500, so a test that sets
	 * nothing sees failures.
	 */
	private volatile int code = 500;

	/** A server that answers with the current code, and "ok" on 200. */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the returned URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] body = "ok".getBytes();
			// A length of -1 sends no body, so only a 200 answer carries "ok".
			ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
			if (code == 200) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/upload";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private AjaxQueue queue(String name) {
		AjaxQueue queue = AjaxQueue.getQueue(RuntimeEnvironment.getApplication(), name);
		// A short retry interval, so the retry test sees a second hit within the bound of
		// Backend.await.
		queue.setInterval(100);
		return queue;
	}

	private AjaxCallback<byte[]> request(String url) {
		AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
		cb.url(url).header("X-Test", "1");
		return cb;
	}

	@Test
	public void deliveredRequestLeavesTheQueue() throws Exception {
		code = 200;
		AjaxQueue queue = queue("ok");
		queue.add(request(serve()));
		Backend.await(() -> queue.getActive() == 0);
		assertEquals(1, hits.get());
		assertEquals(0, PrefUtility.getObject(List.class, "aq.queue.ok").size());
	}

	@Test
	public void failedRequestIsStoredReloadedAndRetriedUntilDelivered() throws Exception {
		AjaxQueue queue = queue("retry");
		queue.add(request(serve()));
		// Two hits show at least one retry after the first failure.
		Backend.await(() -> hits.get() >= 2);
		queue.stop();
		List<?> stored = PrefUtility.getObject(List.class, "aq.queue.retry");
		assertEquals(1, stored.size());
		assertEquals("1", ((AjaxQueueRequest) stored.get(0)).getHeaders().get("X-Test"));

		// a retry already sent when the queue stopped may still arrive
		Thread.sleep(400);
		// After the first pause, any retry that was in flight has landed; the count must then stay
		// still while the queue is stopped.
		int halted = hits.get();
		Thread.sleep(400);
		assertEquals(halted, hits.get());

		code = 200;
		queue.start();
		// Restarting picks up the stored request, so it is active again before it is delivered.
		assertEquals(1, queue.getActive());
		Backend.await(() -> queue.getActive() == 0);
		queue.stop();
	}

	@Test
	public void unauthorisedWithoutHandleIsDropped() throws Exception {
		code = 401;
		AjaxQueue queue = queue("denied");
		queue.add(request(serve()));
		Backend.await(() -> queue.getActive() == 0);
		assertEquals(1, hits.get());
		assertEquals(0, PrefUtility.getObject(List.class, "aq.queue.denied").size());
	}
}
