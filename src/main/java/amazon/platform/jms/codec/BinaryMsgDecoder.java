package amazon.platform.jms.codec;

import amazon.platform.jms.ObjectTransform;
import com.tibco.tibrv.TibrvMsgDecoder;

import java.nio.ByteBuffer;

/**
 * Decodes binary data of the custom opaque type (129) into a ByteBuffer, leaving the bytes untouched.
 */
public class BinaryMsgDecoder implements TibrvMsgDecoder{

	@Override
	public Object decode(short type, byte[] data) {
		if(type != ObjectTransform.TIBRVMSG_BINARY) {
				throw new IllegalStateException("Failed to decode binary data. Invalid type =" + type);
		}
		// The buffer shares data without copying it, so a change to either shows in both.
		return ByteBuffer.wrap(data);
	}
}
