// Stand-in for Cordova 2.x's CordovaInterface, which no registry serves: the host's side
// that a plug-in sees, with only the members the plug-ins here call, and the one through
// which Plugin hands its results on to the host.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {

	Activity getActivity();

	void setActivityResultCallback(Plugin plugin);

	/** Takes a result that a plug-in sends later, as the web page's callback would get it. */
	void sendPluginResult(PluginResult result, String callbackId);
}
