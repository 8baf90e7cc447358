/*
 * Fetches a URL on a background thread and streams it into a sibling ".part" file. That file is
 * renamed onto the target only after the whole body is written, so the target name never holds a
 * half-written download. Progress, success and failure reach one DownloadListener on the main
 * thread through AsyncTask's onProgressUpdate and onPostExecute. A failure cause is parked in a
 * field by the background step and read once the task ends.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into folderName under the app's files folder. Success carries the file's
 * absolute path. The URL is always fetched, and the download replaces a file already there.
 */
public class AssetDownloader extends AsyncTask<Void, Double, String> {

    public interface DownloadListener<T> {
        void onProgress(double percentage);

        void onDownloadSuccess(T result);

        void onDownloadFailed(String cause);
    }

    private final Context context;
    private final String url;
    private final String fileName;
    private final String folderName;
    private final DownloadListener<String> listener;
    /**
     * Set by doInBackground just before it answers null; onPostExecute hands it to the listener as
     * the cause.
     */
    private String failure;

    public AssetDownloader(Context context, String url, String fileName, String folderName, DownloadListener<String> listener) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.folderName = folderName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        File folder = new File(context.getFilesDir(), folderName);
        File target = new File(folder, fileName);
        File partial = new File(folder, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                failure = "could not create " + folder;
                return null;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so any 2xx passes: 204 gives 2 and
            // is accepted, 304 gives 3 and fails.
            if (status / 100 != 2) {
                failure = "download of " + url + " answered HTTP " + status;
                return null;
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // A length of zero or less skips progress, and an unknown length is reported
                    // as -1; with 32768 bytes announced, the first 16384-byte read publishes 50.0.
                    if (length > 0) {
                        publishProgress(100.0 * done / length);
                    }
                }
            }
            if (!partial.renameTo(target)) {
                failure = "could not move the download to " + target;
                return null;
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            // Removes whatever part of the body was written before the exception, so no stale
            // .part file is left behind.
            partial.delete();
            failure = "download of " + url + " failed: " + e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            listener.onDownloadSuccess(path);
        } else {
            listener.onDownloadFailed(failure);
        }
    }
}
