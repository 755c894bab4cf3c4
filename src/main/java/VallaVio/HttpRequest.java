package VallaVio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP request to the SData server: its URL, content type, accepted media type, and the
 * connection settings that give its authentication and timeout.
 */
public class HttpRequest {
    private ConnectionSettings settings;
    private String url;
    private String contentType;
    private String accept;

    /** The connection it belongs to; the settings give all a request needs of it. */
    public HttpRequest(Connection connection, ConnectionSettings settings) {
        this.settings = settings;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setMediaType(String mediaType) {
        // The media type is sent as the Accept header; a later setAccept replaces it.
        setAccept(mediaType);
    }

    /**
     * Opens the connection for the method, with the headers set.
     */
    HttpURLConnection open(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Upper-cased because setRequestMethod only accepts the known method names in capitals;
        // "get" becomes "GET".
        connection.setRequestMethod(method.toUpperCase());
        // The timeout is taken in seconds and converted to milliseconds: 30 gives 30000. A value
        // of 0 means no timeout to HttpURLConnection.
        connection.setConnectTimeout(settings.getTimeout() * 1000);
        connection.setReadTimeout(settings.getTimeout() * 1000);
        if (settings.usesBasicAuth()) {
            // Basic credentials are user:password encoded in UTF-8, then Base64; user a with
            // password b gives "Basic YTpi".
            String credentials = settings.getUser() + ":" + settings.getPassword();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // Headers left null are not sent.
        if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        return connection;
    }
}
