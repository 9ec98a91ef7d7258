/*
 * Adapts IonDatagramConverter to the DatagramConverter contract, routing every byte-array call to
 * it. Any exception it throws is rewrapped as an EncodingException or DecodingException with an
 * empty message and the original as cause. Stream calls arrive through BufferDatagramConverter,
 * which buffers the input and lands on the deserialize overloads here. These all funnel into the
 * five-argument static form.
 */
package amazon.platform.clienttoolkit.util;

import amazon.platform.jms.SerializedDatagram;

import java.util.Map;

public class IonConverter extends BufferDatagramConverter{

	private final IonDatagramConverter converter;

	public IonConverter(){

		this(false);
	}

	/**
	 * The flag goes only to the serializing converter; decoding is static and cannot use it.
	 */
	public IonConverter(boolean text){

		converter = new IonDatagramConverter(text);
	}

	@Override
	public byte[] serialize(Map message, String encoding) throws EncodingException{

		try{
			return converter.serialize(message, encoding);
		}catch(Exception e){
			throw new EncodingException("", e);
		}
	}

	public static Map deserialize(byte[] buf, int offset, int length, int depth, String encoding) throws DecodingException{

		try{
			return IonDatagramConverter.deserialize(buf, offset, length, depth, encoding);
		}catch(Exception e){
			throw new DecodingException("", e);
		}
	}

	@Override
	public Object createSerialized(byte[] bytes){

		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSerialized(Object element){

		return element instanceof SerializedDatagram;
	}

	/**
	 * Callers should check isSerialized first, since any other object fails the cast with
	 * ClassCastException.
	 */
	@Override
	public byte[] getSerializedBytes(Object serialized){

		return ((SerializedDatagram)serialized).getBytes();
	}

	@Override
	public Map deserialize(byte[] buf) throws DecodingException{

		return deserialize(buf, Integer.MAX_VALUE);
	}

	@Override
	public Map deserialize(byte[] buf, int depth) throws DecodingException{

		// Covers the whole array from offset 0; a null array throws NullPointerException here
		// rather than a DecodingException.
		return deserialize(buf, 0, buf.length, depth);
	}

	@Override
	public Map deserialize(byte[] buf, int depth, String encoding) throws DecodingException{

		return deserialize(buf, 0, buf.length, depth, encoding);
	}

	public static Map deserialize(byte[] buf, int offset, int length) throws DecodingException{

		return deserialize(buf, offset, length, Integer.MAX_VALUE);
	}

	public static Map deserialize(byte[] buf, int offset, int length, int depth) throws DecodingException{

		return deserialize(buf, offset, length, depth, null);
	}

	@Override
	public byte[] serialize(Map message) throws EncodingException{

		return serialize(message, null);
	}
}
