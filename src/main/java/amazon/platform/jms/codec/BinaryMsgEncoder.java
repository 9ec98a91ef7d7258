package amazon.platform.jms.codec;

import com.tibco.tibrv.TibrvMsgEncoder;

import java.nio.ByteBuffer;

/**
 * Encodes ByteBuffer data of the custom opaque type (129) into its backing byte array, leaving the bytes untouched.
 */
public class BinaryMsgEncoder implements TibrvMsgEncoder{

	@Override
	public boolean canEncode(final short type, final Object data) {
		// Only the custom opaque type backed by a ByteBuffer can be encoded
		if(type == 129 && data instanceof ByteBuffer) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] encode(final short type, final Object data) {
		// array() returns the whole backing array, ignoring position and limit, and throws for
		// read-only buffers or buffers without an accessible array.
		return ((ByteBuffer)data).array();
	}
}
