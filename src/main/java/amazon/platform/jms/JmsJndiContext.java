/*
 * Resolves JMS lookup names to topic, queue and connection factory objects as a read-only JNDI
 * context. lookup(String) first checks the "/jms/" prefix and then the kind segment after it. It
 * hands the rest of the name to one private getter, which builds a new object on each call and
 * turns any JMSException into a NamingException. Binding and subcontext methods throw
 * NamingException, while the Name-based lookup and the listing methods return null.
 */
package amazon.platform.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Minimal, immutable JNDI context resolving JMS names of the form
 * /jms/topic/..., /jms/tcf/..., /jms/qcf/... and /jms/queue/...
 * to Amzn topics, queues and connection factories.
 */

public class JmsJndiContext implements Context {

	/**
	 * A path is jms, then one kind segment, then the object name; the two factory names are the
	 * only ones getTCF and getQCF accept, so "/jms/tcf/DefaultTopicConnectionFactory" is the sole
	 * topic factory path that resolves.
	 */
	static final String DefaultTCF = "DefaultTopicConnectionFactory";
	static final String DefaultQCF = "DefaultQueueConnectionFactory";
	static final String jms = "/jms/";
	static final String tcf = "tcf/";
	static final String topic = "topic/";
	static final String qcf = "qcf/";
	static final String queue = "queue/";
	
	/**
	 * JmsInitialContextFactory instantiates this class reflectively through a Hashtable
	 * constructor, so this signature must stay; the env table itself is not stored.
	 */
	public JmsJndiContext(Hashtable env) {
	}
	
	JmsJndiContext() {
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		throw new NamingException("JmsJndiContext is currently immutable");
	}

	public void bind(Name name, Object obj) throws NamingException {
	  throw new NamingException("JmsJndiContext is currently immutable");
	}

	public void bind(String name, Object obj) throws NamingException {
	  throw new NamingException("JmsJndiContext is currently immutable");
	}
	
	public void close() throws NamingException {
		// nothing to do
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return null;
	}
	
	public String composeName(String name, String prefix) throws NamingException {
	  // The two strings are joined with no separator, so prefix "/jms/" and name "topic/X" give
	  // "/jms/topic/X".
	  return (prefix + name);
	}
	
	public Context createSubcontext(Name name) throws NamingException {
		throw new NamingException("JmsJndiContext is currently immutable");
	}
	
	public Context createSubcontext(String name) throws NamingException {
		throw new NamingException("JmsJndiContext is currently immutable");
	}
	
	public void destroySubcontext(Name name) throws NamingException {
		throw new NamingException("JmsJndiContext is currently immutable");
	}
	
	public void destroySubcontext(String name) throws NamingException {
		throw new NamingException("JmsJndiContext is currently immutable");
	}
	
	public Hashtable getEnvironment() throws NamingException {
		return null;
	}
	
	public String getNameInNamespace() throws NamingException {
	  return null;
	}
	
	public NameParser getNameParser(Name name) throws NamingException {
		return null;
	}
	
	public NameParser getNameParser(String name) throws NamingException {
		return null;
	}
	
	public NamingEnumeration list(Name name) throws NamingException {
		return null;
	}
	
	public NamingEnumeration list(String name) throws NamingException {
		return null;
	}
	
	public NamingEnumeration listBindings(Name name) throws NamingException {
		return null;
	}
	
	public NamingEnumeration listBindings(String name) throws NamingException {
		return null;
	}
	
	public Object lookup(Name name) throws NamingException {
		return null;
	}
	
	public Object lookup(String name) throws NamingException {
		// Names outside /jms/ give null rather than an exception, so callers must check the result
		// for null.
		if (!name.startsWith(jms)) {
			return null;
		}
		// Segment checks begin at offset jms.length(); for "/jms/topic/Core.Command" the match at
		// offset 5 passes "Core.Command" to getTopic.
		if (name.startsWith(topic, jms.length())) {
			return getTopic(name.substring(jms.length() + topic.length()));
		} else if (name.startsWith(tcf, jms.length())) {
			return getTCF(name.substring(jms.length() + tcf.length()));
		} else if (name.startsWith(qcf, jms.length())) {
			return getQCF(name.substring(jms.length() + qcf.length()));
		} else if (name.startsWith(queue, jms.length())) {
			return getQueue(name.substring(jms.length() + queue.length()));
		}
		/* catch resources not found */
		return null;
	}
	
	public Object lookupLink(Name name) throws NamingException {
	  return null;
	}
	
	public Object lookupLink(String name) throws NamingException {
	  return null;
	}
	
	public void rebind(Name name, Object obj) throws NamingException {
	}
	
	public void rebind(String name, Object obj) throws NamingException {
	}
	
	public Object removeFromEnvironment(String propName) throws NamingException {
	  return null;
	}
	
	public void rename(Name oldName, Name newName) throws NamingException {
	}
	
	public void rename(String oldName, String newName) throws NamingException {
	}
	
	public void unbind(Name name) throws NamingException {
	}
	
	public void unbind(String name) throws NamingException {
	}

	/**
	 * Returns a new QCF if name is the default QCF name, otherwise null
	 * @param name connection factory name (without /jms/qcf/)
	 */
	private QueueConnectionFactory getQCF(String name) throws NamingException {
		try {
			// The match is exact and case-sensitive; any other name yields null, and each match
			// builds a new factory instead of sharing one.
			if (!name.equals(DefaultQCF)) {
				return null;
			}
			return new AmznQueueConnectionFactory();
		} catch (JMSException e) {
			// The JMSException is kept as the root cause so callers only see the NamingException
			// that the Context methods declare.
			NamingException ne = new NamingException("Lookup failed: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
	
	/**
	 * Get an amazon queue object wrapper
	 */
	private Queue getQueue(String name) throws NamingException {
		try {
			// Any name is accepted here; a new AmznQueue is built on every lookup, and its
			// constructor decides whether the name is usable.
			return new AmznQueue(name);
		} catch (JMSException e) {
			NamingException ne = new NamingException("Lookup failed for queue \"" + 
					name + "\": " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Returns a new TCF if name is the default TCF name, otherwise null
	 * @param name connection factory name (without /jms/tcf/)
	 */
	private TopicConnectionFactory getTCF(String name) throws NamingException {
		try {
			if (!name.equals(DefaultTCF)) {
				return null;
			}
			return new AmznTopicConnectionFactory();
		} catch (JMSException e) {
			NamingException ne = new NamingException("Lookup failed: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
	
	/**
	 * Get an amazon topic object wrapper
	 */
	private Topic getTopic(String name) throws NamingException {
		try {
			// The topic comes from AmznTopic.createAmznTopic, and a failure becomes a
			// NamingException whose message quotes the name.
			return AmznTopic.createAmznTopic(name);
		} catch (JMSException e) {
			NamingException ne = new NamingException("Lookup failed for topic \"" + 
					name + "\": " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
	
}
