package com.mivorio.dev842139.app1073798;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads for FileDownloader.
 */
public class DownloadUtils {

    /**
     * Told the size of a download and its progress; FileDownloader's ProgressReporter implements it.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        /**
         * @param   bytes Number of bytes downloaded so far.
         * @return  Whether to cancel the download.
         */
        boolean onProgress(long bytes);

        /** The size of the download, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;

    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * Fetches uri with an HTTP GET (following redirects) into the file to. The body is written to a
     * temporary file beside it, which replaces the target only when the download is complete, so
     * a failed or cancelled download leaves no partial file. Progress is reported each time
     * another getProgressInterval() bytes have arrived, and once more at the end; a report
     * answered with true stops the download and returns without a file.
     * @param   acceptHeader Value of the Accept header; none is sent when null.
     * @param   unacceptableMimeTypes Content types refused with an IOException; may be null.
     * @throws  IOException On a connection or file error, a response other than 2xx, or an
     *          unacceptable content type.
     */
    public static void download(String uri, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File temp = null;
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + uri);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }

            long total = connection.getContentLength();
            listener.setTotalBytes(Math.max(total, 0));
            long interval = Math.max(listener.getProgressInterval(), 1);

            temp = new File(to.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                if (!cancelled && bytes != reported)
                    cancelled = listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled && !temp.renameTo(to))
                throw new IOException("Unable to write " + to.getPath());
        } finally {
            if (temp != null && temp.exists())
                temp.delete();
            connection.disconnect();
        }
    }
}
