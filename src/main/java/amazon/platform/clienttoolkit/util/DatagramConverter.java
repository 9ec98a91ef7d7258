/*
 * Declares the contract for turning a Map message into bytes and back, in byte-array and stream
 * forms, with optional encoding and depth arguments. Failures surface as the two nested checked
 * exceptions. BufferDatagramConverter fills in the stream forms from the byte-array ones, and
 * IonConverter supplies the rest.
 */
package amazon.platform.clienttoolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class DatagramConverter{

	/**
	 * Checked, so callers of every serialize method must handle or declare it; the cause-taking
	 * constructor lets wrappers keep the underlying error, as IonConverter does.
	 */
	public static class EncodingException extends Exception{

		public EncodingException(){

			super();
		}

		public EncodingException(String message, Throwable cause){

			super(message, cause);
		}

		public EncodingException(String message){

			super(message);
		}
	}

	/**
	 * The decoding counterpart, thrown by every deserialize method.
	 */
	public static class DecodingException extends Exception{

		public DecodingException(){

			super();
		}

		public DecodingException(String message, Throwable cause){

			super(message, cause);
		}

		public DecodingException(String message){

			super(message);
		}
	}

	public abstract void serialize(OutputStream os, Map message) throws EncodingException, IOException;

	public abstract byte[] serialize(Map message) throws EncodingException;

	public abstract byte[] serialize(Map message, String encoding) throws EncodingException;

	public abstract void serialize(OutputStream os, Map message, String encoding) throws EncodingException, IOException;

	public abstract Map deserialize(byte[] buf) throws DecodingException;

	public abstract Map deserialize(byte[] buf, int depth) throws DecodingException;

	public abstract Map deserialize(byte[] buf, int depth, String encoding) throws DecodingException;

	public abstract Map deserialize(InputStream is) throws DecodingException, IOException;

	public abstract Map deserialize(InputStream is, String encoding) throws DecodingException, IOException;

	public abstract Map deserialize(InputStream is, int depth) throws DecodingException, IOException;

	public abstract Map deserialize(InputStream is, int depth, String encoding) throws DecodingException, IOException;

	/**
	 * These three deal with an element held in serialized form; IonConverter recognises a
	 * SerializedDatagram and reads its bytes, and refuses to create one.
	 */
	public abstract Object createSerialized(byte[] bytes) throws EncodingException;

	public abstract boolean isSerialized(Object element);

	public abstract byte[] getSerializedBytes(Object serialized);

}
