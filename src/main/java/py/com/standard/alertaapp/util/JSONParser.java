/*
 * Makes one blocking HTTP request with form-encoded parameters and returns the whole response body
 * parsed as a JSONObject, disconnecting whether the call returns or throws.
 */
package py.com.standard.alertaapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Sends params URL-encoded, in the query string for GET and in the body otherwise, and
     * parses the answer. Throws when the request or the parse fails.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params, String method)
            throws IOException, JSONException {
        // For tag=getmispanicos and iddispositivo=15 this gives
        // "tag=getmispanicos&iddispositivo=15", which a GET appends after "?".
        String query = URLEncodedUtils.format(params, "UTF-8");
        // The match is exact, so any other method string sends the query as the request body.
        boolean get = "GET".equals(method);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(query.getBytes("UTF-8"));
            }
            // For an error status HttpURLConnection throws IOException here, so only successful
            // bodies reach the parser.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, bytesRead);
            }
            // Decoding once, after the loop, keeps a UTF-8 character that is split across two
            // 1024-byte reads intact.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
