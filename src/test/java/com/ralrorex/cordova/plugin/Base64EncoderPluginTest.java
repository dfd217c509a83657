/*
 * Runs Base64EncoderPlugin's encode action under Robolectric and checks what execute returns at
 * once. A PNG file's path must give Base64 text of a JPEG with the PNG's size, while a missing
 * path, a file holding no image or another action must each be refused.
 */
package com.ralrorex.cordova.plugin;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class Base64EncoderPluginTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Base64EncoderPlugin plugin = new Base64EncoderPlugin();

    @Test
    public void encodeGivesJpegOfTheImage() throws Exception
    {
        File png = tmp.newFile("a.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);

        PluginResult result = plugin.execute("encode", new JSONArray().put(png.getPath()), "cb");

        assertEquals(PluginResult.Status.OK, result.getStatus());
        // The MIME decoder skips line breaks, which the plain decoder would reject, so the check
        // holds whether or not the text is wrapped.
        byte[] jpeg = Base64.getMimeDecoder().decode((String) result.getMessage());
        // A JPEG starts with the bytes FF D8; the mask turns the signed byte, -1 for FF, into 0 to
        // 255 before comparing.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        // The 20 by 10 size surviving shows the image was converted, not scaled.
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
    }

    @Test
    public void missingPathNonImageAndOtherActionAreRefused() throws Exception
    {
        PluginResult missing = plugin.execute("encode", new JSONArray(), "cb");
        assertEquals(PluginResult.Status.ERROR, missing.getStatus());
        assertEquals("Missing ID.", missing.getMessage());

        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PluginResult noImage = plugin.execute("encode", new JSONArray().put(tmp.newFile("a.txt").getPath()), "cb");
        assertEquals(PluginResult.Status.ERROR, noImage.getStatus());
        assertEquals("Invalid image.", noImage.getMessage());

        assertEquals(PluginResult.Status.INVALID_ACTION, plugin.execute("decode", new JSONArray(), "cb").getStatus());
    }
}
