// Stand-in for Adjust's server (an ad-attribution service that can't be had here): the connections
// it hands Adjust answer in memory, with the attribution that Adjust gives an install without a
// known click.
package backend;

import com.adjust.sdk.network.UtilNetworking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class AdjustServer implements UtilNetworking.IHttpsURLConnectionProvider {

    private final String adid = UUID.randomUUID().toString().replace("-", "");

    @Override
    public HttpsURLConnection generateHttpsURLConnection(URL url) {
        return new HttpsURLConnection(url) {
            private final OutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getOutputStream() {
                return body;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(answer(url.getPath()).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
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

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }
        };
    }

    /** A session or attribution package gets the adid and the organic attribution; others a message. */
    private String answer(String path) {
        String kind = path.substring(path.lastIndexOf('/') + 1);
        if (!kind.equals("session") && !kind.equals("attribution")) {
            return "{\"message\":\"" + kind + " tracked\"}";
        }
        return "{\"adid\":\"" + adid + "\",\"attribution\":{\"tracker_token\":\"organic\",\"tracker_name\":\"Organic\","
                + "\"network\":\"Organic\",\"campaign\":\"Organic\",\"adgroup\":\"Organic\",\"creative\":\"Organic\"}}";
    }
}
