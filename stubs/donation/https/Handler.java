/*
 * Part of the donation-service stand-in (see donation.DonationServer): picked for https with
 * -Djava.protocol.handler.pkgs=donation, it carries each https request, path kept, to the
 * stand-in server on loopback over plain HTTP.
 */
package donation.https;

import donation.DonationServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URL local = new URL("http", "127.0.0.1", DonationServer.port(), url.getFile());
        return new Connection(url, (HttpURLConnection) local.openConnection());
    }

    /** An HttpsURLConnection, as the app expects, that talks plain HTTP to the stand-in. */
    static class Connection extends HttpsURLConnection {

        private final HttpURLConnection http;

        Connection(URL url, HttpURLConnection http) {
            super(url);
            this.http = http;
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            http.setRequestMethod(method);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            http.setDoOutput(doOutput);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return http.getOutputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return http.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return http.getInputStream();
        }

        @Override
        public void connect() throws IOException {
            http.connect();
        }

        @Override
        public void disconnect() {
            http.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        /**
         * Always null, unlike a real HTTPS connection, which gives the server's certificates once
         * connected.
         */
        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
