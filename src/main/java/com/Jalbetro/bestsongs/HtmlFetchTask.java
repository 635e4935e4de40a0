package com.Jalbetro.bestsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's page 7.html at the server's root (a stream at
 * http://host:8000/stream gives http://host:8000/7.html), whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * It always ends in the callback's onResult, with LoadedResult.empty() when there is no usable
 * page; a ResultCallback is first told onError(the stream's address, code) with
 * ERROR_NO_PAGE (-1: no connection, an HTTP error or a failed read) or
 * ERROR_BAD_PAGE (-3: a page without the status line).
 */
final class HtmlFetchTask extends MetadataTask<String, LoadedResult> {

    static final int ERROR_NO_PAGE = -1;
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Also told the stream's address when its page gave nothing usable.
     */
    interface ResultCallback extends MetadataTask.Callback {
        void onError(String address, int code);
    }

    private final MetadataTask.Callback callback;
    private String address;
    private int errorCode;

    HtmlFetchTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedResult doInBackground(String... addresses) {
        address = addresses[0];
        String page;
        try {
            page = read(new URL(new URL(address), "/7.html").toString());
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
            return LoadedResult.empty();
        }
        LoadedResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_BAD_PAGE;
            return LoadedResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoadedResult result) {
        if (errorCode != 0 && callback instanceof ResultCallback) {
            ((ResultCallback) callback).onError(address, errorCode);
        }
        callback.onResult(result);
    }

    private static String read(String pageAddress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageAddress).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers send the status page only to browsers, the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status line of the page's body (tags dropped), or null when it has none.
     */
    private static LoadedResult parse(String page) {
        int start = page.toLowerCase().indexOf("<body");
        if (start >= 0) {
            page = page.substring(page.indexOf('>', start) + 1);
            int end = page.toLowerCase().indexOf("</body");
            page = end >= 0 ? page.substring(0, end) : page;
        }
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            LoadedResult result = new LoadedResult(parts[6].trim());
            result.listeners = Integer.parseInt(parts[0].trim());
            result.status = Integer.parseInt(parts[1].trim());
            result.peakListeners = Integer.parseInt(parts[2].trim());
            result.maxListeners = Integer.parseInt(parts[3].trim());
            result.uniqueListeners = Integer.parseInt(parts[4].trim());
            result.bitrate = Integer.parseInt(parts[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
