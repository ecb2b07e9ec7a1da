/*
 * Sends a POST over HTTPS to one fixed URL, with urlParams written as the request body.
 * getResponseAsString returns the reply body and throws HttpsResponseCodeError for any status
 * other than 200, while post only returns the status code. Each call opens a fresh connection and
 * keeps it, with its stream and reader, in shared fields, so overlapping calls on one instance
 * overwrite each other's fields.
 */
package bazz.comm.https;

import bazz.exceptions.HttpsResponseCodeError;
import bazz.util.InfoLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsPost {

    InfoLog infoLog = new InfoLog(this);

    URL url;
    HttpsURLConnection connection;
    String urlParams;
    DataOutputStream dStream;
    BufferedReader reader;

    void setInstLogging(boolean flag)
    {
        infoLog.SetInstLogging(flag);
    }

    public HttpsPost(String url)
            throws MalformedURLException {
        this.url = new URL(url);
    }

    public HttpsPost(String url, String urlParams)
            throws MalformedURLException {
        this(url);
        this.urlParams = urlParams;
    }


    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public String getResponseAsString()
            throws IOException, HttpsResponseCodeError {
        connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");

        connection.setDoOutput(true);

        // Send post request
        dStream = new DataOutputStream(connection.getOutputStream());
        // urlParams must be set by the constructor or setUrlParams before a request is made;
        // writeBytes keeps only the low eight bits of each char.
        dStream.writeBytes(urlParams);
        dStream.flush();
        dStream.close();

        int responseCode = connection.getResponseCode();

        if (responseCode != HttpsURLConnection.HTTP_OK) {
            // On a non-200 status, such as 404, the body is never read and the message becomes
            // "CODE:404".
            connection.disconnect();
            throw new HttpsResponseCodeError("CODE:" + responseCode);
        }

        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        StringBuilder response = new StringBuilder();

        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a multi-line body comes back joined with no
                // separators.
                response.append(line);
            }
        } finally {
            reader.close();
            connection.disconnect();
        }

        return response.toString();

    }

    public int post()
            throws IOException {
        connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");

        connection.setDoOutput(true);

        // Send post request
        dStream = new DataOutputStream(connection.getOutputStream());
        dStream.writeBytes(urlParams);
        dStream.flush();
        dStream.close();

        int responseCode = connection.getResponseCode();
        infoLog.v("POST RESPONSE: " + responseCode);

        // The body is never read here, only the status code.
        connection.disconnect();

        return responseCode;
    }

}
