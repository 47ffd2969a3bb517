/*
 * Runs SendDataService against an in-process HTTP server answering /rk.js, reached through the
 * JVM's HTTP proxy settings. Each test starts from a log holding init's login record and one buy
 * record. It then checks what the server received, what stays in the log and the saved position.
 */
package com.valtaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.valtaren.analytics.MobclickAgent;
import com.valtaren.utils.ValtarenUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendDataServiceTest {

	/**
	 * Synchronized because the server's handler threads add to the list while the test thread
	 * reads it.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger failures = new AtomicInteger();
	private HttpServer collector;
	private Application app;
	private File log;

	@Before
	public void setUp() throws Exception {
		collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		collector.createContext("/rk.js", exchange -> {
			// getAndDecrement rejects exactly the first N requests. With failures at 1, the first
			// call sees 1 and gets a 500, and later calls see 0 or less and succeed.
			if (failures.getAndDecrement() > 0) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			// The raw query keeps its URL encoding, so it can be compared with the log line's text
			// as written.
			received.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		collector.start();
		// Plain http requests made through java.net now go to this local server. tearDown clears
		// both properties, so later tests are unaffected.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(collector.getAddress().getPort()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		MobclickAgent.init(app);
		// Adds a second record, so the upload order and the resend-before-next behaviour can be
		// observed.
		MobclickAgent.onEvent(app, "buy", "coins", 5);
		log = new File(Environment.getExternalStorageDirectory(), "valtaren/com.valtaren/" + ValtarenUtils.LOGDATA);
	}

	@After
	public void tearDown() {
		collector.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private long position() {
		// Defaults to 0 when unset, so a run that never stored a position also passes.
		return app.getSharedPreferences("valtaren", Context.MODE_PRIVATE).getLong("position", 0);
	}

	private static void waitFor(Thread sender) throws InterruptedException {
		// Bounds the wait to 15 s and fails if the sender thread is still alive after that.
		sender.join(15000);
		assertFalse(sender.isAlive());
	}

	@Test
	public void uploadsEachRecordInOrderThenEmptiesTheLog() throws Exception {
		uploadsEachRecordInOrder();
	}

	@Test
	public void aFailedRecordIsSentAgainBeforeTheNextOne() throws Exception {
		failures.set(1);
		// Keeps the same expectations as the plain run: one 500 must lead to a resend, not to a
		// skipped or duplicated record.
		uploadsEachRecordInOrder();
	}

	private void uploadsEachRecordInOrder() throws Exception {
		List<String> records = Files.readAllLines(log.toPath());
		// a second start command while the sender runs starts no second sender
		ServiceController<SendDataService> controller = Robolectric.buildService(SendDataService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		// Polls for up to 150 × 100 ms, about 15 s, until the log is empty and every record has
		// arrived.
		for (int i = 0; i < 150 && (log.length() > 0 || received.size() < records.size()); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, log.length());
		assertEquals(0, position());
		assertEquals(records.size(), received.size());
		for (int i = 0; i < records.size(); i++) {
			// Pattern.quote keeps % and other record characters literal. Each record must be
			// followed by &m=digits and the game key.
			assertTrue(received.get(i), received.get(i).matches(
					Pattern.quote(records.get(i)) + "&m=\\d+&k=demo_gamekey"));
		}
		controller.destroy();
		waitFor(controller.get().sender);
	}

	@Test
	public void failedRequestsLeaveTheRecordsUnsent() throws Exception {
		long length = log.length();
		// With the server stopped, connections fail, so after 3 s the log must be exactly as long
		// as before.
		collector.stop(0);
		ServiceController<SendDataService> controller = Robolectric.buildService(SendDataService.class).create()
				.startCommand(0, 1);
		Thread.sleep(3000);
		assertEquals(length, log.length());
		assertEquals(0, position());
		controller.destroy();
		waitFor(controller.get().sender);
	}

	@Test
	public void nothingIsSentWithoutStorageOrNetwork() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		waitFor(Robolectric.buildService(SendDataService.class).create().startCommand(0, 1).get().sender);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no active network, IsNetworkConnected returns false, and the sender thread must
		// still finish.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		waitFor(Robolectric.buildService(SendDataService.class).create().startCommand(0, 1).get().sender);

		assertEquals(Collections.emptyList(), received);
		assertEquals(0, position());
	}
}
