/*
 * Builds HTTP requests to the lyrics server, sends them and turns the outcome into a
 * ServerResponse. sendLyricsRequest reads the server base from preferences and appends a query
 * path. sendRequest fixes a 3000 ms timeout, and sendRequestWithTimeout does the work: it adds the
 * app version code as parameter vc, appends the URL-encoded parameters to the URL, sends a
 * form-encoded body when POST parameters are given, and reads the reply. Each HTTP status code or
 * caught Exception is mapped onto a ServerStatus value instead of being passed to the caller.
 */
package org.privorio.songslyrics.t;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.AppInfo;

public class HttpClient {

    /**
     * Each value starts with "?" and picks the request type through its name parameter;
     * sendRequestWithTimeout then adds "&" and further pairs, so infoQuery with version code 42
     * becomes "?name=i&vc=42".
     */
    public static String infoQuery = "?name=i";
    public static String artistQuery = "?name=a";
    public static String songQuery = "?name=s";
    public static String lyricsQuery = "?name=f";

    /**
     * Joins entries as key=value pairs separated by "&", with each side URL-encoded as UTF-8, so
     * {"q":"a b"} gives "q=a+b". HashMap has no fixed order, so the pairs may come out in any
     * order; an empty map gives "".
     */
    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sbParams = new StringBuilder();
        boolean firstParam = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first pair gets no leading separator.
            if (firstParam == true) {
                firstParam = false;
            } else {
                sbParams.append("&");
            }

            sbParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sbParams.append("=");
            sbParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sbParams.toString();
    }


    /**
     * GET by default.<br>
     * POST if {@literal post params != null}<br>
     * Wrapper for sendRequestWithTimeout<br>
     * <br>
     *
     * @param context
     * @param _url
     * @param request_params
     * @param post_params
     * @return response
     */
    public static ServerResponse
    sendRequest(Context context,
                String _url,
                HashMap<String, String> request_params,
                HashMap<String, String> post_params) {
        // The 3000 ms timeout applies both to connecting and to reading.
        return sendRequestWithTimeout(
                context,
                _url,
                request_params,
                post_params,
                3000);
    }

    /**
     *
     * @param context
     * @param _url
     * @param request_params
     * @param post_params
     * @param timeout_millis   @return response
     */
    public static ServerResponse sendRequestWithTimeout(Context context, String _url,
                                                        HashMap<String, String> request_params,
                                                        HashMap<String, String> post_params,
                                                        int timeout_millis) {

        ServerResponse r;
        StringBuilder response = new StringBuilder();
        int responseCode;
        try {
            if (request_params == null) {
                request_params = new HashMap<>();
            }
            // Every request carries vc; a map passed in by the caller is changed in place and
            // keeps this entry afterwards.
            request_params.put("vc", "" + AppInfo.getVersionCode(context));

            // Parameters follow "&" rather than "?", so the base URL must already hold a query
            // string, as the query constants supply.
            String totalUrl = _url + "&" + encodeParams(request_params);


            DebugLog.logMessage(totalUrl);
            URL url = new URL(totalUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(timeout_millis);
            conn.setConnectTimeout(timeout_millis);
            // A non-null post map makes the request a POST, even when the map is empty.
            conn.setRequestMethod(post_params == null ? "GET" : "POST");
            conn.setDoInput(true);
            // Opening the output stream would turn a GET into a POST, so only a POST sends a body.
            conn.setDoOutput(post_params != null);


            // send
            if (post_params != null) {
                // The body uses the same key=value encoding as the query string, written as UTF-8.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(encodeParams(post_params));

                writer.flush();
                writer.close();
                os.close();
            }

            // receive

            responseCode = conn.getResponseCode();
            DebugLog.logMessage("responseCode " + responseCode);

            // Only 200 and 201 reach the OK return at the end; every other code returns here with
            // an empty body, because nothing has been read yet.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED: //201
                    // readLine drops line breaks, so a reply of several lines is joined into one
                    // string without them.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN: //403
                    return new ServerResponse(response.toString(), ServerStatus.SERVER_ERROR_403);
                case HttpURLConnection.HTTP_NOT_FOUND: //404
                    return new ServerResponse(response.toString(), ServerStatus.SERVER_ERROR_404);
                case HttpURLConnection.HTTP_INTERNAL_ERROR://500
                    return new ServerResponse(response.toString(), ServerStatus.SERVER_ERROR_500);
                case HttpURLConnection.HTTP_BAD_GATEWAY://502
                    return new ServerResponse(response.toString(), ServerStatus.SERVER_ERROR_502);
                default:
                    return new ServerResponse(response.toString(), ServerStatus.SERVER_ERROR);
            }
        }
        catch (Exception e) {
            // A timeout is recognised only by an exception message equal to "timeout", ignoring
            // case; any other exception, such as a malformed URL, becomes SERVER_ERROR.
            if ("timeout".equalsIgnoreCase(e.getMessage())) {
                r = new ServerResponse("", ServerStatus.SERVER_TIMEOUT);
            } else {
                DebugLog.logMessage(e.getMessage());
                r = new ServerResponse("", ServerStatus.SERVER_ERROR);
            }
            return r;
        }

        return new ServerResponse(response.toString(), ServerStatus.OK);
    }

    /**
     * @param context
     * @param path
     * @param request_params
     * @param post_params
     * @return response
     */
    public static ServerResponse sendLyricsRequest(Context context, String path,
                                                   HashMap<String, String> request_params,
                                                   HashMap<String, String> post_params) {
        // path is appended unchanged, so it should be one of the query constants that begin with
        // "?".
        // The preference pref_server_url points the app at another server.
        String _url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_server_url", "http://lyrics-server.example/slyr/");
        // This path always uses the 3000 ms timeout of sendRequest.
        return sendRequest(context, _url + path, request_params, post_params);
    }
}
