package amazon.odin.httpquery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class that handles HTTP requests to the local Odin Daemon
 */
public class OdinDaemonConnection {

    private static final String HTTP_QUERY_PREFIX = "http://localhost:%d/query?";

    /**
     * Port used by the no-argument constructor.
     */
    private static final int DEFAULT_PORT_NUMBER = 2009;

    private int portNumber_;

    /**
     * Constructor
     */
    public OdinDaemonConnection() {
        portNumber_ = DEFAULT_PORT_NUMBER;
    }

    /**
     * Constructor
     */
    public OdinDaemonConnection(int portNumber) {
        portNumber_ = portNumber;
    }

    /**
     * Query the odin daemon and get a string response.
     *
     * @param queryArguments The query arguments.
     * @return The encoded query response or an error if the request is malformed
     * @throws IOException Thrown if there was an error doing the query, retrieving the
     * results, or reading the response.
     */
    public String queryAndGetResult(String queryArguments) throws IOException {
        // The full URL, prefix included, is what getResponseStream receives, including overriding
        // versions.
        String query = getHttpQueryPrefix().concat(queryArguments);
        // Exceptions from opening the stream propagate unwrapped. Only read failures are wrapped
        // below.
        InputStream response = getResponseStream(query);
        try {
            return readStringFromInputStream(response);
        } catch (Exception e) {
            // Simplify exception handling for the clients
            throw new IOException("Unable to do the query '" + query + "' to Odin Daemon", e);
        } finally {
            // The stream is closed in every case, even though readStringFromInputStream also
            // closes its reader.
            response.close();
        }
    }

    /**
     * Sets the port number for the daemon connection.
     *
     * @param portNumber
     */
    public void setPortNumber(int portNumber) {
        portNumber_ = portNumber;
    }

    /**
     * Returns the current port number being used by this OdinDaemonConnection.
     *
     * @return The port number used by this OdinDaemonConnection
     */
    public int getPortNumber() {
        return portNumber_;
    }

    /**
     * Do the query to the Odin Daemon and get the result as a stream.
     *
     * @param query The query string
     * @return The http get result stream (raw result). The caller needs to close the stream when finished
     * @throws IOException Thrown if retrieving the response stream fails.
     */
    protected InputStream getResponseStream(String query) throws IOException {
        URL url = new URL(query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // If we have an exception, use the error stream
        if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // The daemon reports bad requests as 400 with a JSON body, which is only readable from
            // the error stream. getInputStream would throw IOException for it.
            return connection.getErrorStream();
        } else {
            return connection.getInputStream();
        }
    }

    private String readStringFromInputStream(InputStream inputStream) throws IOException {
        // Encoded strings can be large, use a StringBuilder
        StringBuilder builder = new StringBuilder();
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        try {
            String line;
            // readLine drops line breaks, so a multi-line body is joined without separators. This
            // is harmless for JSON.
            while ((line = responseReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            responseReader.close();
        }
        return builder.toString();
    }

    private String getHttpQueryPrefix() {
        return String.format(HTTP_QUERY_PREFIX, portNumber_);
    }
}
