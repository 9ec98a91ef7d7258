package amazon.platform.jms.util;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** Represents a request or response that passes through the AAA layer. */
public class AAAMessage
{
  private Map<String, List<String>> _headers;
  private ByteBuffer _payload;

  public AAAMessage(Map<String, List<String>> headers, ByteBuffer payload)
  {
    // Headers and payload are stored as given, not copied.
    _headers = headers;
    _payload = payload;
  }

  /** Convenience constructor that wraps the bytes into a ByteBuffer */
  public AAAMessage(Map<String, List<String>> headers, byte[] payload)
  {
    _headers = headers;
    // Wraps without copying, so the buffer shares the caller's array; a null array throws
    // NullPointerException.
    _payload = ByteBuffer.wrap(payload);
  }

  public Map<String, List<String>> getHeaders()
  {
    return _headers;
  }

  public ByteBuffer getPayload()
  {
    return _payload;
  }
}
