package VallaVio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests and returns their bodies; a status of 400 or more is an AdapterException, and
 * the error body is kept as the last response.
 */
public class SdataRequestBuilder {
    private String lastResponse = "";

    public String post(SdataEntryWriter writer) throws AdapterException {
        return send(writer, "post");
    }

    /** A GET. */
    public String send(SdataEntryWriter writer) throws AdapterException {
        return send(writer, "get");
    }

    public String send(SdataEntryWriter writer, String method) throws AdapterException {
        // Reset first, so a failed send never leaves an earlier body as the last response.
        lastResponse = "";
        try {
            HttpURLConnection connection = writer.open(method);
            int status = connection.getResponseCode();
            // For error statuses getInputStream throws, so the error stream is read instead. It
            // can be null when the server sent no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream body = in) {
                    lastResponse = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (status >= 400) {
                // Thrown only after the body is read, so getLastResponse still holds the error
                // body. The code is the status as text, for example "404".
                throw ErrorFactory.create(String.valueOf(status), "HTTP " + status + " " + connection.getResponseMessage());
            }
            return lastResponse;
        } catch (IOException e) {
            // Every I/O failure is reported with code "500", including one while reading the
            // status; lastResponse then stays empty.
            throw ErrorFactory.create("500", "The request could not be sent: " + e.getMessage());
        }
    }

    /** The body of the last response, error bodies included. */
    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns the last response body, the same as getLastResponse.
     */
    public String getRequestBody() {
        return getLastResponse();
    }
}
