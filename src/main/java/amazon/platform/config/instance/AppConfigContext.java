/*
 * Hands each JNDI lookup to InstanceFactories.getInstance and returns whatever object it builds
 * for that name, wrapping any RuntimeException from it in a NamingException. The Name overloads of
 * lookup and lookupLink all end up in lookup(String). Every method that would bind, rename, list,
 * parse names or change the environment throws the NamingException built by immutable(). The few
 * remaining methods return fixed values and keep no state.
 */
package amazon.platform.config.instance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The JNDI context of AppConfigInitialContextFactory: a lookup of a name returns the object that
 * InstanceFactories makes from the configuration under that name. The context is read-only.
 */
public class AppConfigContext implements Context {

    /**
     * The failure is attached with setRootCause, so a JNDI caller can still reach the original
     * exception, and the message carries the name that was asked for.
     */
    public Object lookup(String name) throws NamingException {
        try {
            return InstanceFactories.getInstance(name);
        } catch (RuntimeException e) {
            NamingException ne = new NamingException("Cannot create instance " + name + ": " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * A Name with several components is not split; it is looked up as the single string its
     * toString gives.
     */
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    /**
     * Returns the exception rather than throwing it, so each caller can write "throw immutable()",
     * which also satisfies methods that declare a return type.
     */
    private static NamingException immutable() {
        return new NamingException("AppConfigContext is currently immutable");
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw immutable(); }
    public void bind(Name name, Object obj) throws NamingException { throw immutable(); }
    public void bind(String name, Object obj) throws NamingException { throw immutable(); }
    /**
     * Does nothing, since the context has no fields or resources of its own to release.
     */
    public void close() throws NamingException { }
    public Name composeName(Name name, Name prefix) throws NamingException { throw immutable(); }
    public String composeName(String name, String prefix) throws NamingException { throw immutable(); }
    public Context createSubcontext(Name name) throws NamingException { throw immutable(); }
    public Context createSubcontext(String name) throws NamingException { throw immutable(); }
    public void destroySubcontext(Name name) throws NamingException { throw immutable(); }
    public void destroySubcontext(String name) throws NamingException { throw immutable(); }
    /**
     * A new empty table on each call, so changes a caller makes to it never reach the context.
     */
    public Hashtable getEnvironment() throws NamingException { return new Hashtable(); }
    public String getNameInNamespace() throws NamingException { return ""; }
    public NameParser getNameParser(Name name) throws NamingException { throw immutable(); }
    public NameParser getNameParser(String name) throws NamingException { throw immutable(); }
    public NamingEnumeration list(Name name) throws NamingException { throw immutable(); }
    public NamingEnumeration list(String name) throws NamingException { throw immutable(); }
    public NamingEnumeration listBindings(Name name) throws NamingException { throw immutable(); }
    public NamingEnumeration listBindings(String name) throws NamingException { throw immutable(); }
    /**
     * Links get no special handling; they resolve exactly as lookup does.
     */
    public Object lookupLink(Name name) throws NamingException { return lookup(name); }
    public Object lookupLink(String name) throws NamingException { return lookup(name); }
    public void rebind(Name name, Object obj) throws NamingException { throw immutable(); }
    public void rebind(String name, Object obj) throws NamingException { throw immutable(); }
    public Object removeFromEnvironment(String propName) throws NamingException { throw immutable(); }
    public void rename(Name oldName, Name newName) throws NamingException { throw immutable(); }
    public void rename(String oldName, String newName) throws NamingException { throw immutable(); }
    public void unbind(Name name) throws NamingException { throw immutable(); }
    public void unbind(String name) throws NamingException { throw immutable(); }
}
