package amazon.platform.jms;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

/**
 * Packs a Collection into a TibrvMsg as fields "v_0", "v_1", ... plus a VECTOR_LENGTH field, and
 * unpacks either that style or the style with elementKey fields and a lengthKey/lengthId field.
 */
class ListTransform {
	static String elementKey = "*e*";
	static String lengthKey = "*l*";
	static int lengthId = 0xffff;
	
	// The VECTOR_LENGTH key is used to store size of the list
	static final String VECTOR_LENGTH = "*vectorlength*";
	static final String VECTOR_PREFIX = "v_";
	/**
	 * A TibrvException while probing for either marker is read as "not a packed list".
	 */
	static boolean isPackedList(TibrvMsg in) {
		// A packed list is marked either by VECTOR_LENGTH or by the lengthKey/lengthId field
		try {
			if ((in.get(VECTOR_LENGTH) != null) || (in.get(lengthKey, lengthId) != null)) {
				return true;
			}
		} catch (TibrvException e) {
		} // ignore -- it's not a packed collection then!

		return false;
	}

	private static boolean isNormalStyle(TibrvMsg in) {
		// Normal style lists carry the VECTOR_LENGTH field
		try {
			if (in.get(VECTOR_LENGTH) == null) {
				return false;
			}
		} catch (TibrvException e) {
			return false; // ignore -- it's not a packed collection then!
		}
		
		return true;
	}

	/**
	 * VECTOR_LENGTH is added first, so element i ends up as field i+1. Every element must map to
	 * the same wire type, and an empty list yields only the length field.
	 */
	static TibrvMsg packList(ObjectTransform objectTransform, Collection list) throws ObjectTransformException {
		try {
			TibrvMsg msg = new ObjectTransform.TibrvMsgPrime(objectTransform.encoding_);
			int listSize = list.size();
			msg.add(VECTOR_LENGTH, listSize);

			// Check list elements for type homogeneity
			short tibrvType = 0;

			Iterator iter = list.iterator();
			for (int i = 0; iter.hasNext(); i++) {
				String key = VECTOR_PREFIX + i;
				try {
					Object wireObject = objectTransform.wireObjectFor(iter.next());
					msg.add(key, wireObject, ObjectTransform.getTypeForWireObject(wireObject));
				} catch(ObjectTransformException ote) {
					// The index is pushed into the message, so a failure in the third element
					// reads as "[2]" ahead of the inner error text.
					ote.prependArrayIndex(i);
					throw ote;
				}

				// The first element's type becomes the reference that all later elements are
				// compared with.
				if (0 == tibrvType) {
					tibrvType = msg.getFieldByIndex(i + 1).type;
				}
				if (msg.getFieldByIndex(i + 1).type != tibrvType) {
					throw new ObjectTransformException(" contains list with heterogeneous types ( encountered " +
						TibrvMsg.getTypeName(tibrvType) + " and " +
						TibrvMsg.getTypeName(msg.getFieldByIndex(i + 1).type) +
						" in same List).");
				}
			}
			return msg;
		} catch (TibrvException ex) {
			throw new ObjectTransformException("Failed to pack vector into TibrvMsg: " + ex.getMessage(), ex);
		} catch (ObjectTransformException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new ObjectTransformException("Failed to pack vector into TibrvMsg: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Elements are looked up by elementKey with ids 1..length rather than by field position. Each
	 * element is decoded with one less level of depth.
	 */
	private static List unpackListDGVec(ObjectTransform objectTransform, TibrvMsg in, int depth) throws JMSException {
		try {
			int length = in.getAsInt(lengthKey, lengthId);
			int fieldCount = in.getNumFields();
			// Each element is a separate field next to the length field,
			// so the length cannot exceed fieldCount-1.
			if (length < 0 || length > fieldCount - 1) {
				throw new JMSException("Corruption suspected. length=" + length + ", fieldCount=" + fieldCount);
			}
			List ret = new ArrayList(length);
			for (int id = 1; id <= length; id++) {
				TibrvMsgField field = in.getField(elementKey, id);
				ret.add(objectTransform.objectOfField(field, (depth - 1)));
			}
			return ret;
		} catch (TibrvException ex) {
			JMSException throwMe = new JMSException("Failed to unpack vector from TibrvMsg: " + ex.getMessage());
			throwMe.setLinkedException(ex);
			throw throwMe;
		}
	}
	
	/**
	 * A message without VECTOR_LENGTH is handed to the lengthKey/lengthId reader.
	 */
	static List unpackList(ObjectTransform objectTransform, TibrvMsg msg, int depth) throws JMSException {
		if (! isNormalStyle(msg)) {
			return unpackListDGVec(objectTransform, msg, depth);
		}
		try {

			TibrvMsgField field = msg.getField(VECTOR_LENGTH);
			// The vector length field holds the size of the vector that follows
			// (each element with a different name like "v_0", "v_1", "v_2", etc.).
			// The length of the vector may be stored as Integer or as String.
			int vectorLength;
			if (field.data instanceof Integer) {
				vectorLength = ((Integer) field.data).intValue();
			} else {
				vectorLength = Integer.parseInt((String) field.data);
			}

			int fieldCount = msg.getNumFields();
			// Note that there are potentially more fields in
			// the message than specified in the vectorLength
			// field. It may also contain other (non v_ prefixed)
			// fields.
			// Note that fieldCount has to be at least vectorLength+1.
			if (vectorLength < 0 || vectorLength > fieldCount - 1) {
				throw new JMSException("Corruption suspected. vectorLength=" + vectorLength  + ", fieldCount=" + fieldCount );
			}

			List ret = new ArrayList(vectorLength);

			// Each slot is pre-filled with a private sentinel, so set() returns the sentinel only
			// on the first write to an index. Any other return value means the index was written
			// twice.
			final Object dummy = new Object();
			ret.addAll(Collections.nCopies(vectorLength, dummy));

			int prefixLength = VECTOR_PREFIX.length();
			int elementsSet = 0;
			// Fields are scanned by position and placed by their "v_" suffix, so their order in
			// the message does not matter. Fields without the prefix, including VECTOR_LENGTH
			// itself, are skipped.
			for (int i = 0; i < fieldCount; i++) {
				field = msg.getFieldByIndex(i);
				String key = field.name;
				if (key.startsWith(VECTOR_PREFIX)) {
					// now we know what kind of field we've encountered:
					// a vector field, get the index by stripping prefix
					int index = Integer.parseInt(key.substring(prefixLength));
					if (index < 0 || index >= vectorLength) {
						throw new JMSException("Vector index out of range. vectorLength=" + vectorLength + ", index=" + index);
					}
					if (ret.set(index, objectTransform.objectOfField(field, (depth - 1))) != dummy) {
						throw new JMSException("Message contained multiple values for the same index");
					}
					elementsSet++;
				}
			}
			// Every index is in range and none was written twice, so a count equal to vectorLength
			// means every slot was filled. For example, with vectorLength=3, fields v_2, v_0 and
			// v_1 give a full list, while v_0 and v_2 alone are rejected.
			if (elementsSet != vectorLength) {
				throw new JMSException("Sparse vector detected. vectorLength=" + vectorLength  + ", elementsSet=" + elementsSet );
			}

			return ret;
		} catch (TibrvException ex) {
			JMSException throwMe = new JMSException("Failed to create Vector for sub-message: " + ex.getMessage());
			throwMe.setLinkedException(ex);
			throw throwMe;
		}
	}
	
}
