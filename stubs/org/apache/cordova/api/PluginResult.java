// Stand-in for Cordova 2.x's PluginResult, which no registry serves: a status, an optional
// message (text, JSON array or JSON object) and whether the callback is kept.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final Object message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		// Cordova's returns the ordinal, an int.
		return status;
	}

	/** The message as given: a String, a JSONArray, a JSONObject, or null. */
	public Object getMessage() {
		// Cordova's returns the message encoded as JSON text.
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
