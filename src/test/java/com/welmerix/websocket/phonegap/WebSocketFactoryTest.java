/*
 * Checks WebSocketFactory over a WebView whose loadUrl records each URL into page, marking any
 * that arrive off the main looper, so an exact URL match also shows the event was posted to the
 * WebView's thread. One test runs a Draft 76 server on a free port and expects open, then a
 * message with escaped quotes; the others check ids and bad URLs.
 */
package com.welmerix.websocket.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketFactoryTest {

	private final List<String> page = new ArrayList<String>();

	private WebSocketFactory factoryOverPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView appView = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				page.add(Looper.myLooper() == Looper.getMainLooper() ? url : "off the WebView's thread: " + url);
			}
		};
		activity.setContentView(appView);
		return new WebSocketFactory(appView);
	}

	@Test
	public void pageReceivesOpenAndMessagesOfItsSocket() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final CountDownLatch started = new CountDownLatch(1);
		// The server offers Draft 76 only, matching the draft the client always uses.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port),
				Collections.<Draft>singletonList(new Draft_76())) {
			@Override
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
				// The quotes test the escaping: the page must get them as \" inside the JavaScript
				// string.
				conn.send("hello \"page\"");
			}

			@Override
			public void onMessage(org.java_websocket.WebSocket conn, String message) {
			}

			@Override
			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(org.java_websocket.WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		try {
			// Waits until the server listens, so the client's connect can't be refused.
			assertTrue(started.await(5, TimeUnit.SECONDS));
			WebSocket ws = factoryOverPage().getInstance("ws://127.0.0.1:" + port + "/");
			String id = ws.getId();

			long end = System.currentTimeMillis() + 5000;
			// The loop idles the main looper, where page events are posted, until two URLs arrive
			// or 5 s pass.
			while (page.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}

			// Open carries null data, which quote turns into "".
			assertEquals("javascript:websocketEvent(\"" + id + "\",\"open\",\"\")", page.get(0));
			assertEquals("javascript:websocketEvent(\"" + id + "\",\"message\",\"hello \\\"page\\\"\")", page.get(1));
			ws.close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void eachSocketHasItsOwnId() throws Exception {
		// A port with no listener: the sockets never open, but each still gets an id.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		WebSocketFactory factory = factoryOverPage();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 101; i++) {
			ids.add(factory.getInstance("ws://127.0.0.1:" + closedPort + "/").getId());
		}
		// 101 sockets, 101 distinct ids: no id is reused among them.
		assertEquals(101, ids.size());
	}

	@Test
	public void badUrlGivesNull() {
		// A string that is not a URL gives null rather than an exception.
		assertNull(factoryOverPage().getInstance("not a url"));
	}
}
