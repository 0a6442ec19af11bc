// Stand-in for Android's legacy AndroidHttpClient (the org.apache.http.legacy library), which no
// registry here serves: Apache HttpClient's request and response types, sent through the JDK's
// HttpURLConnection (Android's own old org.apache.http classes clash with HttpClient's builder).
package android.net.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AndroidHttpClient {
    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            // Only the method and User-Agent are sent in this stub; unlike the real client, the
            // request's headers and body are not sent, and response headers are not kept.
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code,
                    connection.getResponseMessage());
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                response.setEntity(new ByteArrayEntity(in == null ? new byte[0] : in.readAllBytes()));
            }
            return handler.handleResponse(response);
        } finally {
            connection.disconnect();
        }
    }
}
