/*
 * Drives ExtractDownloadPlugin against a BundleServer on a local port that serves zips written
 * into a temporary folder, while a RecordingHost keeps the results the plug-in sends through the
 * host instead of returning them. setUp must start the server before setHost, which needs its
 * port, and must read the storage folder from the context action before registering free space for
 * it.
 */
package com.ralrorex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import backend.BundleServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(HttpClientTestRunner.class)
public class ExtractDownloadPluginTest
{
    @Rule
    public TemporaryFolder bundles = new TemporaryFolder();

    private final ExtractDownloadPlugin plugin = new ExtractDownloadPlugin();
    private RecordingHost host;
    private HttpServer server;
    private File storage;

    @Before
    public void setUp() throws Exception
    {
        host = new RecordingHost(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.setContext(host);
        // Port 0 lets the system choose a free port; bundles are served under the /app/ context
        // that setHost is given below.
        server = BundleServer.start(0, bundles.getRoot(), "/app/");
        storage = new File(((String) call("context").getMessage()).substring("file://".length()));
        // Registers 100000 free and available blocks for that folder so the plug-in's space check
        // passes; errorPaths lowers them to zero.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        assertEquals(PluginResult.Status.OK, call("setHost", "127.0.0.1:" + server.getAddress().getPort(), "/app/").getStatus());
        assertEquals(PluginResult.Status.OK, call("setToken", "t0k").getStatus());
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private PluginResult call(String action, String... args)
    {
        return plugin.execute(action, new JSONArray(Arrays.asList(args)), "cb");
    }

    /**
     * namesAndTexts alternates entry name and entry text, so its length must be even: an odd
     * length throws on the last text.
     */
    private void bundle(String id, String... namesAndTexts) throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bundles.getRoot(), id + ".zip"))))
        {
            for (int i = 0; i < namesAndTexts.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void downloadExtractsTheBundle() throws Exception
    {
        bundle("birds", "a.txt", "eagle", "sub/b.txt", "owl");
        long zipSize = new File(bundles.getRoot(), "birds.zip").length();

        PluginResult result = call("download", "birds");

        // NO_RESULT with the callback kept means the outcome comes through the host; the test
        // reads host.sent straight after execute, so the download's results must already be sent
        // by then.
        assertEquals(PluginResult.Status.NO_RESULT, result.getStatus());
        assertTrue(result.getKeepCallback());
        JSONObject downloaded = (JSONObject) host.sent.get(0).getMessage();
        // The first result reports the bytes downloaded against the zip's size, here the whole
        // file.
        assertEquals(zipSize, downloaded.getLong("download"));
        assertEquals(zipSize, downloaded.getLong("size"));
        JSONObject extracted = (JSONObject) host.sent.get(1).getMessage();
        // The second reports extraction after the first entry: 5 bytes of "eagle" against 8, the
        // total of "eagle" and "owl".
        assertEquals("eagle".length(), extracted.getLong("extract"));
        assertEquals(8, extracted.getLong("size"));
        assertEquals("{\"action\":\"download\",\"status\":0}", host.last().getMessage().toString());
        assertEquals("eagle", new String(Files.readAllBytes(new File(storage, "birds/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("owl", new String(Files.readAllBytes(new File(storage, "birds/sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadedListsTheCategoryFoldersHeld() throws Exception
    {
        // Only the folder counts as downloaded; the zip file beside it is left out of the list.
        new File(storage, "birds").mkdirs();
        new File(storage, "test.zip").createNewFile();

        assertEquals("[\"birds\"]", call("downloaded").getMessage().toString());
    }

    @Test
    public void deleteRemovesTheCategory() throws Exception
    {
        new File(storage, "birds/sub").mkdirs();
        new File(storage, "birds/sub/b.txt").createNewFile();

        call("deleteCategoryData", "birds");

        assertEquals("{\"action\":\"deleteCategoryData\",\"status\":0}", host.last().getMessage().toString());
        assertFalse(new File(storage, "birds").exists());
    }

    @Test
    public void contextIsTheAppsStorageFolder() throws Exception
    {
        // With external storage not mounted the folder is the internal files folder; once mounted
        // it is the external one.
        assertEquals("file://" + host.getActivity().getFilesDir().getAbsolutePath(), call("context").getMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("file://" + host.getActivity().getExternalFilesDir(null).getAbsolutePath(), call("context").getMessage());
    }

    @Test
    public void availableSpaceIsTheStorageFoldersFreeBytes() throws Exception
    {
        // The answer is the available blocks registered in setUp times Robolectric's block size.
        assertEquals(100000L * ShadowStatFs.BLOCK_SIZE, ((JSONObject) call("getAvailableSpace").getMessage()).getLong("space"));
    }

    @Test
    public void errorPaths() throws Exception
    {
        assertEquals("Missing ID.", call("download").getMessage());
        assertEquals("Missing ID.", call("deleteCategoryData").getMessage());
        assertEquals("Missing host and context.", call("setHost", "127.0.0.1").getMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION, call("upload").getStatus());

        // An id that climbs out of the storage folder is refused by execute itself, before
        // anything is sent to the host.
        PluginResult escaping = call("download", "../x");
        assertEquals(PluginResult.Status.ERROR, escaping.getStatus());
        assertEquals("err_download", escaping.getMessage());

        Files.write(new File(bundles.getRoot(), "junk.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file the server sends that is not a zip fails at extraction, reported later through
        // the host.
        call("download", "junk");
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
        assertEquals("err_zip_invalid", host.last().getMessage());

        bundle("birds", "a.txt", "eagle");
        // No free or available blocks: the download must fail on space and leave no birds folder
        // behind.
        ShadowStatFs.registerStats(storage, 100000, 0, 0);
        call("download", "birds");
        assertEquals("err_diskspace", host.last().getMessage());
        assertFalse(new File(storage, "birds").exists());
    }
}
