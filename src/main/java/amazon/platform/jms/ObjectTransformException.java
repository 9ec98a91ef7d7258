package amazon.platform.jms;

import java.util.Stack;

import javax.jms.JMSException;

/**
 * This class is thrown during transformation of Object fields from Tibco types to a 
 * javax.jms.MapMessage and back. It is used to prepend the field name to the error message.
 * The real message is constructed from the collected parts only on the getMessage call.
 */
class ObjectTransformException
	extends JMSException {
		
	/**
	 * Parts are pushed from the innermost outward and popped from the outermost in. For example, a
	 * bad second element under key "a" pushes the base text, then "[1]", then "a", which yields
	 * "Field a[1] of outbound datagram ...".
	 */
	private Stack msgStack_ = new Stack();
	
	/**
	 * Constructs a generic ObjectTransformException.
	 */
	public ObjectTransformException () {
		// No part is pushed here, so getMessage yields just "Field".
		super("");
	}
		
	/**
	 * Constructs an ObjectTransformException with a Field Name error message.
	 *
	 * @param	errorMessage	A meaningful string used for normal logging
	 */
	public ObjectTransformException(String errorMessage) {
		super(errorMessage);
		msgStack_.push(errorMessage);
	}
		
	/**
	 * Constructs an ObjectTransformException with a Field Name error message and the cause exception.
	 *
	 * @param	errorMessage	A meaningful string used for normal logging
	 * @param	cause 			The root cause of the exception for nested exception lists.
	 */
	public ObjectTransformException(String errorMessage,
		Exception cause) {
		
		this(errorMessage);
		setLinkedException(cause);
	}
	
	/**
	 * Constructs an ObjectTransformException with a the cause exception as the source of the message.
	 * There is no field name if this method is used (vector errors for example)
	 *
	 * @param	t 			The root cause of the exception; it's message is extended with field name
	 */
	public ObjectTransformException(Throwable t)
	{
		// t must have a non-null message. Only a non-blank message becomes a part.
		super(t.getMessage());
		String causeMessage = t.getMessage();
		if (causeMessage.trim().length() > 0) {
			msgStack_.push(causeMessage);
		}
	}
		
		
	/**
	 * Attaches the field name to the exception.
	 * @param fieldName Description of the name that needs to be added.
	 */
	public void prependFieldName(String fieldName) {
		
		msgStack_.push(fieldName);
	}

	public void prependArrayIndex(int index) {
		
		String message = "[" + Integer.toString(index) + "]";
		// A "." is added only when something beyond the base message is already stacked, which
		// separates this index from the inner part.
		if (msgStack_.size() > 1) {
			message += ".";
		}
		msgStack_.push(message);
	}
	
	/**
	 * Returns the cumulative error message built from the collected parts.
	 *
	 * @return 	error message
	 */
	public String getMessage() {
		// The parts are read from the top without popping, so every call gives the same text.
		String msgTrace = "";
		
		for (int i = msgStack_.size() - 1; i >= 0; i--) {
			msgTrace = msgTrace + (String) msgStack_.get(i);
		}
		msgTrace = msgTrace.trim();
		
		// A leading "." left over from joining the parts is dropped.
		if (msgTrace.startsWith(".")) {
			msgTrace = msgTrace.substring(1);
		}
		msgTrace = "Field " + msgTrace;
		
		return msgTrace;
	}
	
}
