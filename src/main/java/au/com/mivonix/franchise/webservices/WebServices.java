/*
 * Sends authenticated JSON requests over HttpURLConnection to the base URL from AppConfig. Both
 * methods read the whole reply as one String. The GET path can also map the reply's "d" member
 * onto a caller-supplied class with a shared Gson instance. Failures surface as IOException for
 * the async tasks to report.
 */
package au.com.mivonix.franchise.webservices;

import android.util.Base64;

import au.com.mivonix.franchise.AppConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebServices {

    private static Gson gson = new GsonBuilder().create();
    private static final String TAG = "Webservices";

    /**
     * In milliseconds: 25 s to connect and 20 s of read inactivity before the connection gives up.
     */
    private static final int CONNECTION_TIMEOUT =  25000;
    private static final int READ_TIMEOUT = 20000;

    /**
     * params[0] is the method path and params[1] an optional List of NameValuePair sent as the
     * query. params[2] is an optional result Class. For example, path "Menu" with pair storeId=5
     * requests base + "/Menu?storeId=5".
     */
    public static Object httpGet(Object ... params) throws IOException {
        String methodURL = AppConfig.getWS_URL() + "/" + (String) params[0];
        String getURL = methodURL + ((params.length > 1 && params[1] != null) ? "?" + URLEncodedUtils.format((List<NameValuePair>) params[1], "UTF-8") : "");
        URL url = new URL(getURL);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setReadTimeout(READ_TIMEOUT);
        con.setConnectTimeout(CONNECTION_TIMEOUT);
        con.setRequestMethod("GET");
        con.addRequestProperty("Accept", "application/json");
        con.addRequestProperty("Content-Type","application/json");
        // Basic auth from the configured user and password; NO_WRAP keeps the Base64 text free of
        // line breaks, which a header value cannot hold.
        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((AppConfig.getWS_USER() + ":" + AppConfig.getWS_PASS()).getBytes("UTF-8"), Base64.NO_WRAP));
        con.connect();


        InputStream is = con.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();
        // readLine drops line terminators, so the body is joined with no newlines.
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        Object response = sb.toString();

        rd.close();

        // With a result class given, the "d" member of the response is mapped onto it
        if (params.length == 3) {

            // A reply that is no JSON object, has no "d" or does not map onto the class fails as
            // an IOException, as a failed connection does.
            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse((String) (response));

                // When "d" is JSON null, response stays the raw reply String rather than a mapped
                // object.
                if (!jsonObject.get("d").isJsonNull()) {
                    response = gson.fromJson(jsonObject.get("d"), (Class<?>) params[2]);
                }
            } catch (RuntimeException e) {
                con.disconnect();
                throw new IOException("Unexpected reply from " + params[0], e);
            }

        }

        con.disconnect();

        return response;

    }

    /**
     * params[0] is the method path and params[1] the JSON body String. The raw reply String is
     * returned, with no mapping onto a class.
     */
    public static Object httpPost(Object... params) throws IOException {
        String postURL= AppConfig.getWS_URL() + "/" + (String) params[0];
        URL url = new URL(postURL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setReadTimeout(READ_TIMEOUT);
        con.setConnectTimeout(CONNECTION_TIMEOUT);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.addRequestProperty("Accept", "application/json");
        con.addRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((AppConfig.getWS_USER() + ":" + AppConfig.getWS_PASS()).getBytes("UTF-8"), Base64.NO_WRAP));

        con.connect();

        OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
        writer.write((String) params[1]);
        writer.flush();

        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        rd.close();
        // The writer is closed only after the reply has been read.
        writer.close();

        con.disconnect();

        return sb.toString();
    }
}
