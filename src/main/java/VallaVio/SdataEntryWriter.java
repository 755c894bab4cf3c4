package VallaVio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends an entry over an HttpRequest; unless kept alive, the connection is dropped on close.
 */
public class SdataEntryWriter {
    private HttpRequest request;
    private boolean keepAlive;
    private String body;
    private HttpURLConnection connection;

    public SdataEntryWriter(HttpRequest request) {
        this(request, false);
    }

    public SdataEntryWriter(HttpRequest request, boolean keepAlive) {
        this.request = request;
        this.keepAlive = keepAlive;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Opens the request for the method and writes the body, if there is one.
     */
    HttpURLConnection open(String method) throws IOException {
        // Each open replaces the stored connection; close acts only on the last one.
        connection = request.open(method);
        // Asks the server to end the connection after replying; close then disconnects it.
        if (!keepAlive) connection.setRequestProperty("Connection", "close");
        if (body != null) {
            // HttpURLConnection requires setDoOutput before getOutputStream. The body is sent as
            // UTF-8.
            connection.setDoOutput(true);
            // The stream is closed once written, so the request is complete before the caller
            // reads the response.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    public void close() {
        // A kept-alive connection is only forgotten, never disconnected. Calling close again does
        // nothing.
        if (connection != null && !keepAlive) connection.disconnect();
        connection = null;
    }
}
