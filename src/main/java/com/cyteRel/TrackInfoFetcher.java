/*
 * Turns a stream url into a TrackInfo by requesting the status page on the stream's host and port,
 * reading a bounded body and parsing its fields. Every failure reaches the listener's onError on
 * the calling thread before fetch returns null.
 */
package com.cyteRel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, http://host:port/7.html, whose body (maybe
 * wrapped in html tags) is "current,status,peak,max,unique,bitrate,title".
 */
public class TrackInfoFetcher {

    /**
     * Receives the status, or an error code: NOT_STATUS_PAGE, NETWORK_ERROR or HTTP_ERROR.
     */
    public interface Listener {

        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }

    static final int NOT_STATUS_PAGE = -1, NETWORK_ERROR = -2, HTTP_ERROR = -3;

    /** A status page is one short line; more than this is not one (e.g. the stream itself). */
    private static final int MAX_PAGE = 4096;

    private final Listener listener;

    TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fetches and parses the status page of the stream url. On failure reports the stream url and
     * the error code to the listener's onError and returns null.
     */
    TrackInfo fetch(String streamUrl) {

        int code;

        try {
            URL url = new URL(streamUrl);

            // Scheme and path are replaced, whatever the stream url had. A url without a port
            // gives getPort() -1, which selects http's default port. A malformed stream url throws
            // MalformedURLException, which is an IOException, so it ends as NETWORK_ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL("http", url.getHost(), url.getPort(), "/7.html").openConnection();

            // Shoutcast serves the stream instead of 7.html to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            // A timeout also throws an IOException, so a silent server ends as NETWORK_ERROR.
            connection.setReadTimeout(15000);

            try {
                if (connection.getResponseCode() >= 400) {
                    code = HTTP_ERROR;
                }
                else {
                    InputStream in = connection.getInputStream();

                    byte[] page = new byte[MAX_PAGE];
                    int length = 0, n;

                    while (length < MAX_PAGE && (n = in.read(page, length, MAX_PAGE - length)) > 0) {
                        length += n;
                    }

                    // A full buffer means the body has at least MAX_PAGE bytes, as an endless
                    // audio stream would, so it is rejected without reading further.
                    TrackInfo info = length < MAX_PAGE ? parse(new String(page, 0, length, "UTF-8")) : null;

                    if (info != null) {
                        return info;
                    }

                    code = NOT_STATUS_PAGE;
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            code = NETWORK_ERROR;
        }

        listener.onError(streamUrl, code);

        return null;
    }

    /**
     * Parses a status page body; null when it is not one. The title may contain commas.
     */
    static TrackInfo parse(String page) {

        // Example: "<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>" loses its tags,
        // and the split limit of 7 keeps "Band - Song, Live" whole as the title. A page with fewer
        // than six commas, or an empty page, gives fewer than seven fields.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
