/*
 * Turns the stream forms of serialize and deserialize into the byte-array forms a subclass
 * supplies, filling in the largest int as depth and null as encoding where a caller leaves them
 * out.
 */
package amazon.platform.clienttoolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A minimal DatagramConverter that implements the stream methods by reading the whole stream in (bufferSize) chunks and writing whole
 * arrays, delegating to the byte[] serialize/deserialize implementations
 */
public abstract class BufferDatagramConverter extends DatagramConverter{

	/**
	 * Size of each read chunk; it changes only how many reads a stream takes.
	 */
	private static int bufferSize_ = 1024 * 16;

	@Override
	public Map deserialize(InputStream is) throws IOException, DecodingException{

		return deserialize(is, Integer.MAX_VALUE);
	}

	@Override
	public Map deserialize(InputStream is, String encoding) throws IOException, DecodingException{

		return deserialize(is, Integer.MAX_VALUE, encoding);
	}

	@Override
	public Map deserialize(InputStream is, int depth) throws IOException, DecodingException{

		return deserialize(is, depth, null);
	}

	@Override
	public Map deserialize(InputStream is, int depth, String encoding) throws IOException, DecodingException{

		// Reads until read returns a negative count, so the whole stream sits in memory before
		// decoding. A zero-byte read just loops again, and the stream is left open for the caller.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[bufferSize_];
		while(true){
			int bytesRead = is.read(chunk, 0, bufferSize_);
			if(bytesRead < 0){
				break;
			}
			buf.write(chunk, 0, bytesRead);
		}

		return deserialize(buf.toByteArray(), depth, encoding);
	}

	@Override
	public void serialize(OutputStream os, Map message) throws IOException, EncodingException{

		serialize(os, message, null);
	}

	@Override
	public void serialize(OutputStream os, Map message, String encoding) throws IOException, EncodingException{

		// The message is encoded fully before any byte reaches the stream, so an EncodingException
		// leaves the stream untouched.
		byte[] responseDatagram = serialize(message, encoding);

		os.write(responseDatagram);
	}
}
