/*
 * Runs on the AsyncTask worker thread: it fetches the status page of the server behind a stream
 * URL, reads the whole body and passes it to parse. onPostExecute then hands the Listener either
 * the parsed LoadedItem or a failure on the main thread. A null result stands for every failure:
 * an IOException, a page without a body, too few fields or a count that is not an integer.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Reads a SHOUTcast stream's status from the /7.html page of the stream's server. */
public class ShoutcastInfoTask extends TrackInfoTask<String, LoadedItem> {

    public interface Listener {
        void onShoutcastInfoLoaded(LoadedItem item);

        void onShoutcastInfoFailed();
    }

    private final ShoutcastInfoTask.Listener listener;

    public ShoutcastInfoTask(ShoutcastInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedItem doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // params[0] is the stream URL, of which only protocol, host and port are kept.
            // getPort() is -1 when the URL names no port, and the URL constructor then falls back
            // to the protocol's default port.
            URL streamUrl = new URL(params[0]);
            // The page sits at the root of the server that serves the stream.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // SHOUTcast servers answer clients that are not browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getInputStream throws an IOException on an HTTP error status, so a missing page also
            // ends as null.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            try {
                String line;
                // readLine drops the line breaks, so the lines are joined with nothing between
                // them before the tags are searched.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadedItem item) {
        if (item != null) {
            listener.onShoutcastInfoLoaded(item);
        } else {
            listener.onShoutcastInfoFailed();
        }
    }

    /**
     * The body holds one line: current listeners, stream status, peak listeners, max listeners,
     * unique listeners, bitrate and song title. Returns null for a page not in that form.
     */
    static LoadedItem parse(String page) {
        // The lowercase copy only locates the tags, so a tag written as <BODY> matches too. The
        // cut is then taken from the original text so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The title comes last and may itself contain commas, so the split stops at 7 parts.
        String[] parts = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Example: "12,1,40,100,30,128,Song, Part 2" splits into seven parts, with "Song, Part 2"
        // last. A positive limit also keeps an empty trailing title instead of dropping it.
        if (parts.length < 7) {
            return null;
        }
        try {
            int maxListeners = Integer.parseInt(parts[3].trim());
            // The server's max listeners is also the limit the current count is shown against.
            return new LoadedItem(Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[0].trim()),
                    maxListeners, Integer.parseInt(parts[2].trim()), maxListeners,
                    Integer.parseInt(parts[5].trim()), parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
