/*
 * Fetches an HTTPS URL and turns the response body into a JSONObject. callWebService gets the body
 * stream from returnInStream, trying once more if the first try gives null, then reads every line,
 * cuts any text before the first '{', can decode a few HTML entities, and parses the result. Any
 * failure along the way gives null instead of an exception.
 */
package it.gear.mobilereplica.controller;

import android.util.Log;

import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class WebserviceController {

    private static WebserviceController instance;

    private WebserviceController() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every call
     * after it.
     */
    public static WebserviceController getNewInstance() {
        if (instance == null) {
            instance = new WebserviceController();
        }
        return instance;
    }

    /**
     * Returns null on a connection error, a status other than 200, or a body that does not parse
     * as JSON.
     */
    public JSONObject callWebService(String uri, boolean convertSpecials) {
        JSONObject resp = null;
        BufferedInputStream in = null;
        try {
            in = returnInStream(uri);
            // One retry only; a second null ends the call with null.
            if (in == null)
                in = returnInStream(uri);
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line breaks, so "\n" is added back to keep the lines
                    // apart.
                    sb.append(line).append("\n");
                }
                reader.close();
                in.close();
                String content = sb.toString();

                // Drops any text before the first '{'; for example "ok\n{\"a\":1}" becomes
                // "{\"a\":1}". Without any '{' the text is left as it is and the parse fails,
                // giving null.
                if (content.indexOf('{') != -1) {
                    content = content.substring(content.indexOf('{'));
                }

                if (convertSpecials) {
                    // Entities are replaced before parsing so the accented letters come through in
                    // the JSON values.
                    content = convertHtmlSpecialCharacters(content);
                }
                resp = new JSONObject(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // a read that fails partway skips the closes above; this one releases the connection
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * Returns a buffered body stream only for HTTP 200. For any other status it reads and logs the
     * error body and returns null. A URL that is not HTTPS fails the cast, and that too is caught
     * and gives null.
     */
    BufferedInputStream returnInStream(final String uri) {
        URL url;
        BufferedInputStream in = null;
        try {
            url = new URL(uri);
            HttpsURLConnection conn;
            conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new BufferedInputStream(conn.getInputStream());
            } else {
                // If the server sends no error body, the read fails, and the catch below still
                // leads to a null return.
                InputStream errorStream = new BufferedInputStream(conn.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    errorStream.close();
                    reader.close();
                }
                // the url may carry access and refresh tokens, so it is not logged
                Log.e("---STRANGE ERROR ---", "-- Error " + sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // in is never assigned in this method, so reaching this line always returns null.
        return in;
    }

    private String convertHtmlSpecialCharacters(String s) {
        // Replaces a fixed set of grave and acute accented vowels and the two guillemets; other
        // entities are left as they are. These patterns have no regex special characters, so
        // replaceAll matches them literally. trim then removes the trailing line break added while
        // reading.
        return s.replaceAll("&egrave;", "è")
                .replaceAll("&Egrave;", "È")
                .replaceAll("&eacute;", "é")
                .replaceAll("&Eacute;", "É")
                .replaceAll("&agrave;", "à")
                .replaceAll("&Agrave;", "À")
                .replaceAll("&ugrave;", "ù")
                .replaceAll("&Ugrave;", "Ù")
                .replaceAll("&ograve;", "ò")
                .replaceAll("&Ograve;", "Ò")
                .replaceAll("&igrave;", "ì")
                .replaceAll("&Igrave;", "Ì")
                .replaceAll("&raquo;", "»")
                .replaceAll("&laquo;", "«")
                .trim();
    }
}
