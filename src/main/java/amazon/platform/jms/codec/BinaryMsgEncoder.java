package amazon.platform.jms.codec;

import amazon.platform.jms.ObjectTransform;
import com.tibco.tibrv.TibrvMsgEncoder;

import java.nio.ByteBuffer;

/**
 * Encodes ByteBuffer data of the custom opaque type (129) into its remaining bytes, leaving the bytes untouched.
 */
public class BinaryMsgEncoder implements TibrvMsgEncoder{

	@Override
	public boolean canEncode(final short type, final Object data) {
		// Only the custom opaque type backed by a ByteBuffer can be encoded
		if(type == ObjectTransform.TIBRVMSG_BINARY && data instanceof ByteBuffer) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] encode(final short type, final Object data) {
		// The bytes from position to limit, read through a duplicate so the caller's position stays.
		ByteBuffer buffer = ((ByteBuffer)data).duplicate();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
