package com.amazon.cloudauth.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections for http and https URLs only, which keeps the HttpURLConnection cast valid.
 */
public class UrlConnector {

  /**
   * Connect to a URL.
   * 
   * @param url URL to connect to
   * @return a new {@link HttpURLConnection}
   * @throws IOException on input/output error
   */
  public HttpURLConnection connect(final URL url) throws IOException {
    switch(url.getProtocol()) {
      case "http":
      case "https":
        return (HttpURLConnection) url.openConnection();

      default: 
        throw new IllegalArgumentException("protocol must be http(s)");
    }
  }

}
