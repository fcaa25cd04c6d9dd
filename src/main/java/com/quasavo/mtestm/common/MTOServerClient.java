/*
 * Sends each operation as an HTTP POST of the request's JSON text to the base URL plus "/api/" and
 * the operation name, and parses the reply as JSON. baseUrl keeps the configured host URL's path,
 * but when the mtestm.server property is set it takes the scheme, host and port from that property
 * instead. When a CA certificate path is given, HTTPS calls trust a TLS context built from that
 * single certificate, and a failed load is retried on the next call. The token from setToken is
 * sent as a bearer Authorization header whenever it is non-empty.
 */
package com.quasavo.mtestm.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The core's one HTTP client: POST of a JSON object to {host}/api/{operation}, JSON back. The
 * Java system property mtestm.server (e.g. http://127.0.0.1:8001) replaces scheme, host and
 * port of the host URL. The signed-in token goes with each call.
 */
final class MTOServerClient {
    static final String SERVER_PROPERTY = "mtestm.server";

    private volatile String hostUrl;
    private volatile String token = "";
    private final String caCertPath;
    private SSLContext sslContext;
    private volatile String caCertError = "";

    MTOServerClient(String hostUrl, String caCertPath) {
        this.hostUrl = hostUrl;
        this.caCertPath = caCertPath;
    }

    void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    String baseUrl() throws IOException {
        // Parsed even when no override is set, so a malformed hostUrl throws here and the call
        // reports no-internet.
        URL host = new URL(hostUrl);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty())
            return hostUrl;
        URL replacement = new URL(server);
        // Only the path of hostUrl survives; its query is dropped. A replacement URL without a
        // port passes -1, and URL then uses the protocol's default port.
        return new URL(replacement.getProtocol(), replacement.getHost(), replacement.getPort(), host.getPath()).toString();
    }

    /**
     * Runs one operation. On failure records the error in errors and returns null: -103 (its
     * errorCode too) when the server can't be reached, -202 when it refuses the token, -400 with
     * its errorCode otherwise.
     */
    JSONObject call(String operation, JSONObject request, MTOErrorSlot errors) {
        HttpURLConnection connection;
        int status;
        String body;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + "/api/" + operation).openConnection();
            // sslContext() is called for its side effect of building the context, which the next
            // line then reads. Without a CA path, HTTPS uses the platform's default trust. The
            // else branch fails the call without any network traffic when a path is set but
            // loading failed.
            if (connection instanceof HttpsURLConnection && sslContext() != null)
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            else if (connection instanceof HttpsURLConnection && caCertPath != null && !caCertPath.isEmpty()) {
                errors.fail(MTOError.MTRetCode_No_Internet, MTOError.MTRetCode_No_Internet,
                        "CA certificate could not be loaded from " + caCertPath + ": " + caCertError);
                return null;
            }
            // A connect or read timeout raises an IOException, which is reported as no-internet.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!token.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; that stream can be null, which leaves the body empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
        } catch (IOException e) {
            errors.fail(MTOError.MTRetCode_No_Internet, MTOError.MTRetCode_No_Internet, "");
            return null;
        }
        JSONObject response;
        try {
            response = new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not a JSON object, including an empty one, becomes {}, so errorCode
            // then reads as 0 and message as empty.
            response = new JSONObject();
        }
        // Only status 200 counts as success; any other 2xx or 3xx status falls through to the
        // error path.
        if (status == HttpURLConnection.HTTP_OK)
            return response;
        // 401 and 400 map to named codes, and any other status is negated, so 404 gives -404.
        int retCode = status == HttpURLConnection.HTTP_UNAUTHORIZED ? MTOError.MTRetCode_Http_Not_Authorized
                : status == HttpURLConnection.HTTP_BAD_REQUEST ? MTOError.MTRetCode_Http_Bad_Request : -status;
        errors.fail(retCode, response.optInt("errorCode"), response.optString("message"));
        return null;
    }

    /**
     * Synchronized so concurrent calls build the context at most once. On failure the field stays
     * null and the exception text is kept for the error message.
     */
    private synchronized SSLContext sslContext() {
        if (sslContext == null && caCertPath != null && !caCertPath.isEmpty()) {
            try (InputStream in = new FileInputStream(caCertPath)) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trust.getTrustManagers(), null);
            } catch (Exception e) {
                sslContext = null;
                caCertError = String.valueOf(e);
            }
        }
        return sslContext;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The whole body is collected before decoding, so a UTF-8 character split across two
            // buffer reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
