/*
 * Reads the file named by the calls property and replays each line against a Robolectric activity.
 * Plug-ins are created by name on first use, each with its own RecordingHost, and every call
 * prints execute's answer followed by whatever that plug-in sent through its host.
 * WebSocketFactory lines open sockets whose page events print from the WebView's loadUrl. After
 * the last line, the main looper is idled for two seconds so posted events come out; then each
 * plug-in's late results are printed and onDestroy is called.
 */
package com.ralrorex.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.welmerix.websocket.phonegap.WebSocket;
import com.welmerix.websocket.phonegap.WebSocketFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does Cordova's part for the plug-ins, under Robolectric, and prints what comes back.
 * Run as mvn -q test -Dtest=PluginHostExample -Dcalls=FILE, where FILE holds one call a line,
 * NAME ACTION JSON-ARGS: NAME is a plug-in's class name in this package, or WebSocketFactory.
 */
@RunWith(HttpClientTestRunner.class)
public class PluginHostExample
{
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a device's free space: this machine's, for either storage folder the app may use
        for (File dir : new File[] { activity.getFilesDir(), activity.getExternalFilesDir(null) })
        {
            // registerStats takes int block counts, so the count is capped at Integer.MAX_VALUE
            // before the cast, which would otherwise wrap a larger count to a wrong value.
            int blocks = (int) Math.min(dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
            ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
        }
        // and a device's decoder, which gives null for a file that is no image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        WebView appView = new WebView(activity)
        {
            @Override
            public void loadUrl(String url)
            {
                System.out.println("page: " + url);
            }
        };
        activity.setContentView(appView);
        WebSocketFactory factory = new WebSocketFactory(appView);

        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
        {
            // At most three parts, so JSON arguments may hold spaces: "Base64EncoderPlugin encode
            // [\"a b.png\"]" gives the name, the action and the whole array; blank or one-word
            // lines are skipped.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2)
            {
                continue;
            }
            String name = call[0];
            String action = call[1];
            JSONArray args = new JSONArray(call.length > 2 ? call[2] : "[]");
            if ("WebSocketFactory".equals(name))
            {
                // The action is only printed; the first argument is the URL, and a URL the factory
                // refuses prints null.
                WebSocket ws = factory.getInstance(args.getString(0));
                System.out.println(name + " " + action + " " + (ws == null ? null : ws.getId()));
                continue;
            }
            Plugin plugin = plugins.get(name);
            if (plugin == null)
            {
                plugin = (Plugin) Class.forName(getClass().getPackage().getName() + "." + name).getDeclaredConstructor().newInstance();
                plugin.setContext(new RecordingHost(activity));
                plugins.put(name, plugin);
            }
            // Each call gets a fresh callback id, cb1, cb2 and so on.
            print(name, action, plugin.execute(action, args, "cb" + ++callbackId));
            printSent(name, action, plugin);
        }

        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end)
        {
            // Work posted to the main looper, such as WebSocket page events, is run here by idling
            // it every 20 ms until the two seconds are up.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (Map.Entry<String, Plugin> plugin : plugins.entrySet())
        {
            printSent(plugin.getKey(), "later", plugin.getValue());
            plugin.getValue().onDestroy();
        }
    }

    private static void printSent(String name, String action, Plugin plugin)
    {
        // The cast holds because every plug-in here gets a RecordingHost; clearing after printing
        // stops results being printed twice.
        RecordingHost host = (RecordingHost) plugin.cordova;
        for (PluginResult result : host.sent)
        {
            print(name, action, result);
        }
        host.sent.clear();
    }

    private static void print(String name, String action, PluginResult result)
    {
        Object message = result.getMessage();
        System.out.println(name + " " + action + " " + result.getStatus() + " "
                + (message instanceof String ? JSONObject.quote((String) message) : message));
    }
}
