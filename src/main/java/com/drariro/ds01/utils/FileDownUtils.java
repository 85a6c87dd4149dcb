/*
 * Streams a URL on this thread into a file in the public Download folder, named after the URL's
 * last path segment. Progress, completion and error callbacks run on the download thread, not the
 * main one. stopDownload sets a volatile flag that the copy loop checks before each read. A
 * stopped or failed download deletes its partial file.
 */
package com.drariro.ds01.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into the Download folder on its own thread, telling the listener the
 * percentage done and, at the end, the file's path.
 */
public class FileDownUtils extends Thread {

    public interface OnHexDownloadListener {
        void OnHexProgress(int percent);

        void OnError();

        void OnHexDownloaded(String path);
    }

    private final OnHexDownloadListener listener;
    private final String url;
    private volatile boolean stopped = false;

    public FileDownUtils(OnHexDownloadListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    public void stopDownload() {
        stopped = true;
    }

    @Override
    public void run() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // For a URL ending in "/fw/ds01.hex" the file is Download/ds01.hex, and an existing file
        // of that name is overwritten.
        File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        try {
            dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length; then only the initial 0 percent is
            // reported.
            int total = connection.getContentLength();
            listener.OnHexProgress(0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int read, done = 0, percent = 0;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // done * 100L is computed in long, so large files cannot overflow int. A
                    // callback fires only when the whole percent changes, e.g. 2 after 8192 of
                    // 400000 bytes.
                    if (total > 0 && done * 100L / total != percent) {
                        percent = (int) (done * 100L / total);
                        listener.OnHexProgress(percent);
                    }
                }
            }
            if (stopped) {
                file.delete();
            } else {
                listener.OnHexDownloaded(file.getPath());
            }
        } catch (Exception e) {
            file.delete();
            listener.OnError();
        }
    }
}
