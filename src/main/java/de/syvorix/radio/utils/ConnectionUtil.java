/*
 * Network helpers for a connectivity check, an image download into a Drawable, a JSON form upload
 * and an Apache HttpClient factory. drawableFromUrl calls isOnline first, so no request is made
 * when no network is up. postTestKontakt reads its target URL from the application's config, so
 * the activity passed in must belong to SyvorixApplication.
 */
package de.syvorix.radio.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.syvorix.radio.SyvorixApplication;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnectionUtil {

    public static boolean isOnline(Context con) {

        // A null context, no ConnectivityManager or no active network each ends in false rather
        // than an exception.
        if (con != null) {
            ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }

            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static Drawable drawableFromUrl(Context con, String url) {

        if (!isOnline(con))
            return null;

        try {
            // A malformed URL, an HTTP error or any I/O failure lands in the catch and yields
            // null. Data that BitmapFactory cannot decode gives a null bitmap, which is still
            // wrapped in a drawable.
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BitmapDrawable bd = new BitmapDrawable(con.getResources(), BitmapFactory.decodeStream(is));
            is.close();
            conn.disconnect();
            return bd;
        } catch (Exception e) {
            return null;
        }
    }

    // Escapes characters that would otherwise break the hand-built JSON string
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that the backslashes added later for quotes and line
        // breaks are not doubled again; for example a"b becomes a\"b. A null value becomes the
        // text null through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * The JSON body is built by hand, and names are written unescaped. True only when the server
     * answers with a 2xx status.
     */
    public static boolean postTestKontakt(Activity activity, List<NameValuePair> _nameValuePairList) {

        HttpURLConnection connection;
        DataOutputStream outputStream;

        // This lookup runs outside the try, so a failure here, such as an empty station list,
        // reaches the caller instead of returning false.
        String urlServer = ((SyvorixApplication) activity.getApplication()).getConfig().getStations().get(0).getKontakt_upload();
        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Connection", "Keep-Alive");

            outputStream = new DataOutputStream(connection.getOutputStream());
            String daten = "{";
            for (NameValuePair nvp: _nameValuePairList) {
                daten += "\"" + nvp.getName() + "\":\"" + escapeJson(nvp.getValue()) + "\",";
            }
            // Drops the trailing comma after the last pair. With pairs a=1 and b=2 the text is
            // {"a":"1","b":"2", and the closing brace written next completes it. With an empty
            // list this removes the opening brace, and the body is just }.
            daten = daten.substring(0, daten.length()-1);
            byte[] output = daten.getBytes("UTF-8");
            outputStream.write(output, 0, output.length);
            output = "}".getBytes("UTF-8");
            outputStream.write(output, 0, output.length);

            outputStream.flush();
            outputStream.close();

            // Reading the status is what sends the request and gives the real result.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status >= 200 && status < 300;

        } catch (Exception ex) {
            Log.e("Debug", "error: " + ex.getMessage(), ex);
        }

        return false;
    }

    public static HttpClient getHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.setRedirectHandler(new DefaultRedirectHandler());
        HttpParams params = httpClient.getParams();
        // A new client is built on every call, with redirects handled and this fixed user agent.
        params.setParameter(HttpProtocolParams.USER_AGENT, "Syvorix-App");

        return httpClient;
    }
}
