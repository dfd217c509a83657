/*
 * Downloads a category bundle as a zip over HTTPS, extracts it into app storage and reports
 * progress to JavaScript through a kept callback. setHost and setToken must run before download,
 * because the URL is built from host, contextPath and the token. A download first validates both
 * target names. It then checks free space, saves the body to a fixed test.zip in the base
 * directory, extracts into itemId_ and renames that to itemId only after every entry is written.
 * downloadCallbackId and deleteCallbackId act as busy flags: while one is set, another request of
 * that kind is refused, and the handled success and error paths clear them.
 */
package com.ralrorex.cordova.plugin;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractDownloadPlugin extends Plugin
{
    private static final Logger log = LoggerFactory.getLogger("ExtractDownloadPlugin");

    public static final String CONTEXT_ACTION = "context";
    public static final String DOWNLOAD_ACTION = "download";
    public static final String DOWNLOADED_ACTION = "downloaded";
    public static final String DELETE_ACTION = "deleteCategoryData";
    public static final String SET_TOKEN_ACTION = "setToken";
    public static final String SET_HOST_ACTION = "setHost";
    public static final String GET_SPACE_ACTION = "getAvailableSpace";

    public static final String ERR_ZIP_INVALID = "err_zip_invalid";
    public static final String ERR_DOWNLOAD = "err_download";
    public static final String ERR_DISKSPACE = "err_diskspace";
    public static final String ERR_RENAME = "err_dir_rename";
    public static final String ERR_IN_PROGRESS = "err_in_progress";

    /**
     * Non-null while a download is running. It is also the id that progress, completion and error
     * messages are sent to.
     */
    private String downloadCallbackId = null;
    /**
     * Plays the same role for deleteCategoryData and is cleared as soon as the completion message
     * is sent.
     */
    private String deleteCallbackId = null;

    /**
     * Appended to the fetch URL as the token query parameter. If setToken was never called, string
     * concatenation writes the text null there.
     */
    private String token;
    private String host;
    /**
     * Concatenated directly between host and the fixed sightableBundle/fetch/ segment, so it needs
     * its own leading and trailing slashes.
     */
    private String contextPath;

    /**
     * Created lazily by getRestConnection and reused by every later download.
     */
    private HttpClient httpClient;
    
    private String getToken() {
        return token;
    }

    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId)
    {
        log.debug("execute " + action);
        PluginResult result;
        try
        {
            if (DOWNLOADED_ACTION.equals(action))
            {
                // Returns the names of finished category directories as a JSON array; the order
                // comes from a HashSet, so it is unspecified.
                Collection<String> categories = getDownloadedCategories();
                JSONArray json = new JSONArray();
                for (String category : categories)
                {
                    json.put(category);
                }

                result = new PluginResult(PluginResult.Status.OK, json);
            }
            else if (CONTEXT_ACTION.equals(action))
            {
                result = new PluginResult(PluginResult.Status.OK, "file://" + getCategoryDir(cordova.getActivity(), null).getAbsolutePath());

            }
            else if (DOWNLOAD_ACTION.equals(action))
            {
                if (data == null || data.length() == 0)
                {
                    result = new PluginResult(PluginResult.Status.ERROR, "Missing ID.");
                }
                else
                {
                    // Only one download runs at a time, because the stored callback id doubles as
                    // the in-progress flag.
                    if (downloadCallbackId != null)
                    {
                        result = new PluginResult(PluginResult.Status.ERROR, ERR_IN_PROGRESS);
                    }
                    else
                    {
                        downloadCallbackId = callbackId;
                        // download runs to completion inside this call, so its progress and final
                        // messages go out through the kept callback before this NO_RESULT is
                        // returned.
                        download(data.getString(0));
                        result = new PluginResult(PluginResult.Status.NO_RESULT);
                        result.setKeepCallback(true);
                    }
                }
            }
            else if (DELETE_ACTION.equals(action))
            {
                if (data == null || data.length() == 0)
                {
                    result = new PluginResult(PluginResult.Status.ERROR, "Missing ID.");
                }
                else
                {
                    if (deleteCallbackId != null)
                    {
                        result = new PluginResult(PluginResult.Status.ERROR, "Delete already in progress.");
                    }
                    else
                    {
                        deleteCallbackId = callbackId;
                        delete(data.getString(0));
                        result = new PluginResult(PluginResult.Status.NO_RESULT);
                        result.setKeepCallback(true);
                    }
                }
            }
            else if (SET_TOKEN_ACTION.equals(action))
            {
                if (data == null || data.length() == 0)
                {
                    result = new PluginResult(PluginResult.Status.ERROR, "Missing token.");
                }
                else
                {
                    setToken(data.getString(0));
                    result = new PluginResult(PluginResult.Status.OK);
                }
            }
            else if (SET_HOST_ACTION.equals(action))
            {
                // Requires exactly two arguments, host then contextPath; any other length is
                // rejected.
                if (data == null || data.length() != 2)
                {
                    result = new PluginResult(PluginResult.Status.ERROR, "Missing host and context.");
                }
                else
                {
                    host = data.getString(0);
                    contextPath = data.getString(1);
                    result = new PluginResult(PluginResult.Status.OK);
                }
            }
            else if (GET_SPACE_ACTION.equals(action))
            {
                // Reports the free bytes on the volume holding the base directory as a JSON object
                // with a single space field.
                result = new PluginResult(PluginResult.Status.OK, new JSONObject().put("space", bytesAvailable(getCategoryDir(cordova.getActivity(), null))));
            }
            else
            {
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
        }
        catch (JSONException e)
        {
            // Clearing both ids in every catch lets a later download or delete start after a
            // failure.
            log.error(e.getMessage(),e);
            downloadCallbackId = null;
            deleteCallbackId = null;
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        }
        catch (URISyntaxException e)
        {
            log.error(e.getMessage(),e);
            downloadCallbackId = null;
            deleteCallbackId = null;
            result = new PluginResult(PluginResult.Status.ERROR);
        }
        catch (IOException e)
        {
            // IOException also covers the path-containment rejection from getContainedCategoryDir,
            // which the caller sees as err_download.
            log.error(e.getMessage(),e);
            downloadCallbackId = null;
            deleteCallbackId = null;
            result = new PluginResult(PluginResult.Status.ERROR, ERR_DOWNLOAD);
        }
        return result;
    }

    /**
     * With categoryId null it returns the base directory itself, otherwise a child of it. External
     * app storage is used only while it is mounted, with internal files storage as the fallback,
     * so the base can differ between calls if the mount state changes.
     */
    private static File getCategoryDir(Context c, String categoryId)
    {
        boolean extAvail = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (categoryId == null)
            return extAvail ? c.getExternalFilesDir(null) : c.getFilesDir();
        else
            return extAvail ? new File(c.getExternalFilesDir(null), categoryId) : new File(c.getFilesDir(), categoryId);
    }

    private File getContainedCategoryDir(String categoryId) throws IOException
    {
        File base = getCategoryDir(cordova.getActivity(), null);
        File dir = getCategoryDir(cordova.getActivity(), categoryId);
        // Canonical paths resolve ".." and symbolic links, so an id like ../x lands outside base
        // and is rejected. The appended separator also rejects ids that resolve to base itself, or
        // to a sibling such as /a/files2 when base is /a/files.
        if (!dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
        {
            throw new IOException("Invalid category: " + categoryId);
        }
        return dir;
    }

    private static long bytesAvailable(File f)
    {
        StatFs stat = new StatFs(f.getPath());
        // Multiplying in long avoids int overflow: 4096-byte blocks times 1,000,000 free blocks is
        // 4,096,000,000, beyond the int range.
        return stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    private void delete(String itemId) throws IOException, URISyntaxException, JSONException
    {
        log.debug("deleting: " + itemId);
        
        // Throws IOException for ids outside the base directory before anything is removed.
        File outDir = getContainedCategoryDir(itemId);
        if (outDir.exists())
            deleteDir(outDir);
        
        JSONObject clientResponse = new JSONObject().put("action", DELETE_ACTION).put("status", 0);
        // Sends status 0 with keepCallback false, which closes the JavaScript callback; a
        // directory that did not exist still counts as success.
        sendUpdate(deleteCallbackId, clientResponse, false);
        deleteCallbackId = null;
    }
    
    private void deleteFile(File file)
    {
        if (file != null && file.exists())
        {
            if (file.isDirectory())
            {
                for (File child : file.listFiles())
                {
                    deleteFile(child);
                }
            }
            log.debug("Deleted: " + file.getAbsolutePath());
            file.delete();
        }
    }

    private void download(String itemId) throws IOException, URISyntaxException, JSONException
    {
        log.debug("download " + itemId);
        // Both calls only validate the final and temporary directory names, so an invalid id fails
        // before any network request; the returned files are discarded.
        getContainedCategoryDir(itemId);
        getContainedCategoryDir(itemId + "_");
        
        String url = "https://" + host + contextPath + "sightableBundle/fetch/" + itemId + "?token=" + getToken();
        
        HttpGet httpget = new HttpGet(url);
        HttpResponse response = getRestConnection().execute(httpget);
        
        int statusCode = response.getStatusLine().getStatusCode();
        log.debug(Integer.toString(statusCode));
        // Any status other than 200 aborts the request, reports err_download and ends the
        // download.
        if (statusCode != HttpStatus.SC_OK)
        {
            httpget.abort();
            sendError(downloadCallbackId, ERR_DOWNLOAD);
            downloadCallbackId = null;
            return;
        }

        Header[] clHeaders = response.getHeaders("Content-Length");
        log.debug(Integer.toString(clHeaders.length));
        Header header = null;
        // Only the first Content-Length header is used. Without one, totalSize stays 0, the space
        // check then always passes, and progress messages report size 0.
        if (clHeaders.length > 0)
        {
            header = clHeaders[0];
        }

        int totalSize = 0;

        if (header != null)
        {
            totalSize = Integer.parseInt(header.getValue());
        }

        // Require room for the archive plus its extracted contents
        boolean enoughFreeSpace = bytesAvailable(getCategoryDir(cordova.getActivity(), null)) >= totalSize * 2.5;

        // For a Content-Length of 10,000,000 the check above needs at least 25,000,000 free bytes
        // in the base directory.
        if (!enoughFreeSpace)
        {
            httpget.abort();
            sendError(downloadCallbackId, ERR_DISKSPACE);
            downloadCallbackId = null;
        }
        else
        {
            int downloadedSize = 0;
            InputStream stream = response.getEntity().getContent();
            // Every download writes the same test.zip in the base directory, and the
            // single-download rule keeps two downloads from writing it at once.
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(getCategoryDir(cordova.getActivity(), null) + "/test.zip"));

            if (stream != null && fos != null)
            {
                try
                {
                    byte buf[] = new byte[8192];
                    int numBytesRead;
                    // Progress is sent on the first chunk and then each time the total passes
                    // another 524288 bytes. With full 8192-byte reads, updates go out at 8192,
                    // 532480, 1056768 and so on.
                    int nextUpdateAfter = 0;
                    int interval = 524288;
                    do
                    {
                        // read returns -1 at end of stream, which ends the do-while.
                        numBytesRead = stream.read(buf);

                        if (numBytesRead > 0)
                        {
                            fos.write(buf, 0, numBytesRead);
                            downloadedSize += numBytesRead;
                            log.debug("---Downloaded: (" + downloadedSize + "/" + totalSize + ")");
                            
                            if (downloadedSize > nextUpdateAfter)
                            {
                                JSONObject clientResponse = new JSONObject().put("action", DOWNLOAD_ACTION).put(DOWNLOAD_ACTION, downloadedSize).put("size", totalSize);
                                // keepCallback true leaves the JavaScript callback open for later
                                // messages.
                                sendUpdate(downloadCallbackId, clientResponse, true);
                                nextUpdateAfter += interval;
                            }
                        }
                    }
                    while (numBytesRead > 0);
                }
                catch (SocketTimeoutException ste)
                {
                    // Timeouts come from the 30-second socket timeout set in getRestConnection;
                    // the finally block still closes both streams before the return takes effect.
                    sendError(downloadCallbackId, ERR_DOWNLOAD);
                    downloadCallbackId = null;
                    return;
                }
                catch (SocketException se)
                {
                    sendError(downloadCallbackId, ERR_DOWNLOAD);
                    downloadCallbackId = null;
                    return;
                }
                finally
                {
                    // Flushing before close writes any buffered tail of the archive before ZipFile
                    // opens it below.
                    fos.flush();
                    fos.close();
                    stream.close();
                }
            }
            
            ZipFile zip;
            try
            {
                // A body that is not a readable zip fails here with ZipException and is reported
                // as err_zip_invalid.
                zip = new ZipFile(getCategoryDir(cordova.getActivity(), null) + "/test.zip");
            }
            catch (ZipException error)
            {
                sendError(downloadCallbackId, ERR_ZIP_INVALID);
                downloadCallbackId = null;
                return;
            }

            try
            {
                extract(zip, itemId);
            }
            finally
            {
                // Runs whether extraction succeeds or throws, so the archive file is removed once
                // extraction has been attempted.
                zip.close();
                new File(getCategoryDir(cordova.getActivity(), null) + "/test.zip").delete();
            }
        }
    }

    /**
     * Extracts every entry into the temporary itemId_ directory, then swaps it in for itemId. A
     * first pass over the entries sums their sizes to give the progress total, and a second pass
     * writes the files.
     */
    private void extract(ZipFile zip, String itemId) throws IOException, JSONException
    {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        long uncSize = 0;
        while (entries.hasMoreElements())
        {
            ZipEntry e = entries.nextElement();
            // getSize is the uncompressed size, the same unit counted by read below.
            uncSize += e.getSize();
        }

        int read = 0;
        int nextUpdateAfter = 0;
        int interval = 524288;
        entries = zip.entries();

        // Writing into itemId_ leaves any previous itemId copy in place during extraction, and the
        // underscore suffix keeps the partial copy out of getDownloadedCategories.
        File outDir = getContainedCategoryDir(itemId + "_");

        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();

            File outFile = new File(outDir, entry.getName());

            // Skip entries that would be written outside the target directory
            if (!outFile.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator))
            {
                continue;
            }

            if (entry.isDirectory())
            {
                log.debug("Creating dir " + outFile.getCanonicalPath());
                outFile.mkdirs();
            }
            else
            {
                File dir = outFile.getParentFile();

                // mkdirs also creates intermediate directories for entries whose parents have no
                // directory entry of their own.
                if (!dir.exists())
                {
                    log.debug("Creating dir " + dir.getCanonicalPath());
                    dir.mkdirs();
                }

                InputStream is = zip.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(outFile);
                try
                {
                    int length;
                    byte[] buf = new byte[8192];
                    // read counts bytes across all entries, not per file.
                    while ((length = is.read(buf)) >= 0)
                    {
                        fos.write(buf, 0, length);
                        read += length;
                    }
                }
                finally
                {
                    fos.close();
                    is.close();
                }

                // Checked once per file, so a single large entry sends at most one update, and
                // only after it is fully written.
                if (read > nextUpdateAfter)
                {
                    JSONObject clientResponse = new JSONObject().put("action", DOWNLOAD_ACTION).put("extract", read).put("size", uncSize);
                    sendUpdate(downloadCallbackId, clientResponse, true);
                    nextUpdateAfter += interval;
                }
            }

            log.debug("Wrote " + outFile.getCanonicalPath());
            log.debug("---Extracted: (" + read + "/" + uncSize + ")");
        }

        // The old copy is deleted only here, after every entry is written, so an exception during
        // extraction leaves the previous version in place.
        File dir = getContainedCategoryDir(itemId);
        if (dir.exists())
            deleteDir(dir);
        
        // renameTo reports failure by returning false. In that case err_dir_rename is sent and the
        // extracted files stay under itemId_.
        if (!outDir.renameTo(dir))
        {
            sendError(downloadCallbackId, ERR_RENAME);
            downloadCallbackId = null;
        }
        else
        {
            // Status 0 with keepCallback false is the final message of a successful download.
            JSONObject clientResponse = new JSONObject().put("action", DOWNLOAD_ACTION).put("status", 0);
            sendUpdate(downloadCallbackId, clientResponse, false);
            downloadCallbackId = null;
        }
    }

    /**
     * Builds one DefaultHttpClient on first use with a 15-second connect timeout and a 30-second
     * limit without data on the socket. It also checks stale connections before reuse and follows
     * redirects automatically.
     */
    private HttpClient getRestConnection()
    {
        if (httpClient == null)
        {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 30000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            
            HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
            HttpClientParams.setRedirecting(httpParameters, true);
            
            httpClient = new DefaultHttpClient(httpParameters);
        }
        return httpClient;
    }

    /**
     * Deletes the contents depth-first before the directory itself; the return value reflects only
     * the deletion of path.
     */
    private static boolean deleteDir(File path)
    {
        if (path.exists())
        {
            File[] files = path.listFiles();
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteDir(file);
                }
                else
                {
                    file.delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Messages are dropped when callbackId is null, so calls made after an id was cleared do
     * nothing.
     */
    private void sendUpdate(String callbackId, JSONObject info, boolean keepCallback)
    {
        if (callbackId != null)
        {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            result.setKeepCallback(keepCallback);
            success(result, callbackId);
        }
    }

    /**
     * Always closes the callback, since an error is final for the request.
     */
    private void sendError(String callbackId, String message)
    {
        if (callbackId != null)
        {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
            result.setKeepCallback(false);
            error(result, callbackId);
        }
    }

    public Collection<String> getDownloadedCategories()
    {
        Collection<String> ret = new HashSet<String>();
        File categoryDir = getCategoryDir(cordova.getActivity(), null);
        // Only directories directly under the base directory count, so plain files such as
        // test.zip are skipped.
        for (File file : categoryDir.listFiles())
        {
            // a name ending in "_" is a download still being extracted, or one that failed
            if (file.isDirectory() && !file.getName().endsWith("_"))
            {
                ret.add(file.getName());
            }
        }
        return ret;
    }

    public void setToken(String token)
    {
        this.token = token;
    }
}
