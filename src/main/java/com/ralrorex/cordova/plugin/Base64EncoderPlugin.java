/*
 * Takes an image file path from the first argument of the "encode" action and loads it as a
 * Bitmap. It re-compresses the Bitmap as JPEG at quality 100 and returns the Base64 text as the OK
 * message. Because the pixels are re-encoded, the result is always JPEG data whatever the source
 * format was. A path that cannot be decoded gives an ERROR with "Invalid image.", and any other
 * action gives INVALID_ACTION.
 */
package com.ralrorex.cordova.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64EncoderPlugin extends Plugin
{
    private static final Logger log = LoggerFactory.getLogger("Base64EncoderPlugin");

    public static final String ENCODE_ACTION = "encode";

    public Base64EncoderPlugin()
    {
    }

    @Override
    public PluginResult execute(String action, JSONArray data, String cb)
    {
        log.debug("execute " + action);
        PluginResult result;

        try
        {
            if (ENCODE_ACTION.equals(action))
            {
                // This check runs before getString(0), so an empty argument array gets this
                // specific message rather than the generic "Json exception".
                if (data == null || data.length() == 0)
                {
                    result = new PluginResult(PluginResult.Status.ERROR, "Missing ID.");
                }
                else
                {
                    String path = data.getString(0);
                    String encoded = encode(path);
                    log.debug("encode done");
                    if (encoded == null)
                    {
                        result = new PluginResult(PluginResult.Status.ERROR, "Invalid image.");
                    }
                    else
                    {
                        result = new PluginResult(PluginResult.Status.OK, encoded);
                    }
                }
            }
            else
            {
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
        }
        catch (JSONException e)
        {
            result = new PluginResult(PluginResult.Status.ERROR, "Json exception");
        }

        return result;
    }

    private String encode(String path)
    {
        // decodeFile returns null both for a missing file and for one it cannot decode, so both
        // cases end as the "Invalid image." error.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
        {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT inserts line breaks into long output, so the caller receives multi-line
        // text.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
