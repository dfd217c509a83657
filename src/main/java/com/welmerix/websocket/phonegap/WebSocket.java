/*
 * Turns a java_websocket client's callbacks into calls of the page's websocketEvent. Each event
 * becomes a javascript: URL with the socket's id, its type and its text, and that URL is loaded
 * through a post, so it runs on the WebView's thread and not the client's.
 */
package com.welmerix.websocket.phonegap;

import android.webkit.WebView;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * A socket that the app's WebView offers its page. Each event reaches the page on the
 * WebView's thread as websocketEvent(id, type, data): type is open, message, close or
 * error, and data the message, the close reason or the error's text.
 */
public class WebSocket extends WebSocketClient {

	public enum Draft {
		DRAFT76
	}

	private final WebView appView;
	private final String id;

	public WebSocket(WebView appView, URI uri, Draft draft, String id) {
		// DRAFT76 is the one draft offered
		super(uri, new Draft_76());
		this.appView = appView;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		sendToPage("open", null);
	}

	@Override
	public void onMessage(String message) {
		sendToPage("message", message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// The close code and whether the peer closed are not passed on; the page gets only the
		// reason.
		sendToPage("close", reason);
	}

	@Override
	public void onError(Exception e) {
		sendToPage("error", String.valueOf(e));
	}

	private void sendToPage(String type, String data) {
		// JSONObject.quote escapes each part as a JSON string, so quotes in a message can't end it
		// early; null data, as for open, becomes an empty string, giving
		// websocketEvent("ID","open","").
		final String url = "javascript:websocketEvent(" + JSONObject.quote(id) + ","
				+ JSONObject.quote(type) + "," + JSONObject.quote(data) + ")";
		appView.post(new Runnable() {
			@Override
			public void run() {
				appView.loadUrl(url);
			}
		});
	}
}
