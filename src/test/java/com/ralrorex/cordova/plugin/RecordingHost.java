/*
 * Gives plug-ins their activity and keeps every result they send, in order, for tests to read.
 */
package com.ralrorex.cordova.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;

/** The host's part for tests and the example: an activity, and the results plug-ins send later. */
class RecordingHost implements CordovaInterface
{
    final List<PluginResult> sent = new ArrayList<PluginResult>();
    private final Activity activity;

    RecordingHost(Activity activity)
    {
        this.activity = activity;
    }

    PluginResult last()
    {
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return sent.get(sent.size() - 1);
    }

    @Override
    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Ignored: no activity result reaches a plug-in through this host.
     */
    @Override
    public void setActivityResultCallback(Plugin plugin)
    {
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId)
    {
        // callbackId is dropped, so results are told apart only by their order.
        sent.add(result);
    }
}
