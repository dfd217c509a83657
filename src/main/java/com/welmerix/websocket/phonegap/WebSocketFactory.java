/*
 * Creates WebSocket objects bound to the given WebView, each with a fresh random id, and connects
 * them at once. It returns null when the URI is malformed or when construction or connecting
 * throws.
 */
package com.welmerix.websocket.phonegap;

import android.webkit.WebView;

import java.net.URI;
import java.util.UUID;

public class WebSocketFactory {

	WebView appView;

	public WebSocketFactory(WebView appView) {
		this.appView = appView;
	}

	/**
	 * Requests a new instance of WebSocket. If providing bogus URL, null
	 * value will be returned.
	 */
	public WebSocket getInstance(String url) {
		// Uses DRAFT76 when no implementation is chosen.
		return getInstance(url, WebSocket.Draft.DRAFT76);
	}

	/**
	 * Requests a new instance of WebSocket with specified implementation. If
	 * creating or connecting the socket fails, null value will be returned.
	 */
	public WebSocket getInstance(String url, WebSocket.Draft implementation) {
		WebSocket ws = null;
		try {
			ws = new WebSocket(appView, new URI(url), implementation,
					getRandomUniqueId());
			ws.connect();
		} catch (Exception e) {
			// Any exception, including URISyntaxException from the URL, is swallowed and reported
			// only as null.
			ws = null;
		}
		return ws;
	}

	/*
	 * Generates simple random unique ID to distinguish between instances
	 * available within the cache.
	 */
	private String getRandomUniqueId() {
		return "WEBSOCKET" + "." + UUID.randomUUID();
	}
}
