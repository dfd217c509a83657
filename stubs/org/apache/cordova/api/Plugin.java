// Stand-in for Cordova 2.x's Plugin base class, which no registry serves: the members the
// plug-ins here call, handing their later results on to the host that set their context.
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {

	public CordovaInterface cordova;

	public void setContext(CordovaInterface ctx) {
		this.cordova = ctx;
	}

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void success(PluginResult result, String callbackId) {
		cordova.sendPluginResult(result, callbackId);
	}

	public void error(PluginResult result, String callbackId) {
		cordova.sendPluginResult(result, callbackId);
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
