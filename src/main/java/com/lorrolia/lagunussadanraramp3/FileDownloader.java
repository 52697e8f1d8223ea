/*
 * Downloads one URL into a file on the worker thread, refusing a response whose media type is in
 * the request's unacceptable list. Each chunk read is written out and reported as a PROGRESS
 * broadcast with running and total byte counts, and the loop stops once cancelled is set. On a
 * cancel or any IOException the partial file is deleted before the result is broadcast.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches EXTRA_FROM_URI into the file EXTRA_TO_PATH, telling DOWNLOADING, PROGRESS, then
 * DOWNLOADED, or CANCELLED or ERROR, which leave no file.
 */
public class FileDownloader extends AudioCacheWorker {

    /**
     * Put only on PROGRESS broadcasts, both as longs.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.lorrolia.lagunussadanraramp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES    = "com.lorrolia.lagunussadanraramp3.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Null when the request carries none, and then every content type is accepted.
        List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        broadcast("DOWNLOADING", intent);
        try {
            // openConnection does not connect yet; getContentType below sends the request, so the
            // Accept header has to be set before it.
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            try {
                String type = connection.getContentType();
                // Only the media type before any parameters is compared: "text/html;
                // charset=utf-8" becomes "text/html". The match is case-sensitive.
                if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type: " + type);
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as the total.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // cancelled is checked before each read, so a stop takes effect within one
                    // 8192-byte chunk; read returns -1 at the end of the stream.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // A copy of the request, so the added byte counts never land on the intent
                        // used for later broadcasts.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            } finally {
                // In finally, so the connection is released also when the type check or a stream
                // throws.
                connection.disconnect();
            }
            // Checked after the streams are closed, so the delete acts on a closed file.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else
                broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // A failure before the file was opened leaves nothing to delete, and delete then just
            // returns false.
            file.delete();
            // The message is the exception's toString, so it carries the exception's class name as
            // well.
            broadcast("ERROR", new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
