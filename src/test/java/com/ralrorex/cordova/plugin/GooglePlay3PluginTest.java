/*
 * Checks GooglePlay3Plugin's purchase and restore against IabHelper, whose owned items are only
 * those setOwnedForTest names. The validation host points at a port with no listener, so every
 * validation fails. Results the plug-in sends go to a RecordingHost, while execute's own answer is
 * NO_RESULT.
 */
package com.ralrorex.cordova.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.vending.billing.util.IabHelper;

import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpClientTestRunner.class)
public class GooglePlay3PluginTest
{
    private final GooglePlay3Plugin plugin = new GooglePlay3Plugin();
    private RecordingHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new RecordingHost(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.setContext(host);
        // Binding to port 0 and closing at once leaves a port with no listener, so connections to
        // it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        assertEquals(PluginResult.Status.OK, call("setHost", "127.0.0.1:" + closedPort, "/app/").getStatus());
        assertEquals(PluginResult.Status.OK, call("setToken", "t0k").getStatus());
    }

    @After
    public void tearDown()
    {
        // The owned items are static and shared between tests; emptying them here keeps one test's
        // items from leaking into the next.
        IabHelper.setOwnedForTest();
        plugin.onDestroy();
    }

    private PluginResult call(String action, String... args)
    {
        return plugin.execute(action, new JSONArray(Arrays.asList(args)), "cb");
    }

    @Test
    public void purchaseIsCancelledUnpaidAndRefusedWhenValidationFails()
    {
        PluginResult result = call("purchase", "birds");
        assertEquals(PluginResult.Status.NO_RESULT, result.getStatus());
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
        // Nothing is owned, so the purchase flow reports the user cancelled and the plug-in sends
        // err_cancelled.
        assertEquals("err_cancelled", host.last().getMessage());

        IabHelper.setOwnedForTest("birds");
        call("purchase", "birds");
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
        // An owned item goes on to validation, which fails against the closed port, giving
        // err_not_supported.
        assertEquals("err_not_supported", host.last().getMessage());
    }

    @Test
    public void restoreEndsWithStatusZeroEvenWhenValidationFails()
    {
        assertEquals(PluginResult.Status.NO_RESULT, call("restore").getStatus());
        assertEquals("{\"action\":\"purchase\",\"status\":0}", host.last().getMessage().toString());

        IabHelper.setOwnedForTest("birds");
        call("restore");
        // Only one more result arrives, OK with status 0: a failed validation during restore sends
        // no error of its own.
        assertEquals(2, host.sent.size());
        assertEquals(PluginResult.Status.OK, host.last().getStatus());
        assertEquals("{\"action\":\"purchase\",\"status\":0}", host.last().getMessage().toString());
    }

    @Test
    public void gates()
    {
        // Missing arguments are refused in execute's own answer, not through the host.
        assertEquals("err_id_missing", call("purchase").getMessage());
        assertEquals("err_host_missing", call("setHost", "127.0.0.1").getMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION, call("refund").getStatus());
    }
}
