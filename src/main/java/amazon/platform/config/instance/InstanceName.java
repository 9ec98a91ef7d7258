package amazon.platform.config.instance;

/**
 * The name of a config element.
 */
class InstanceName
{
	/**
	 * The element simple name in a config file 
	 */
    private final String name_;
    
    /**
     * Never null except in the NULL_PARENT sentinel, whose overrides end every walk up the chain.
     */
    private final InstanceName parent_;
    /** 
     * if true, name contains full name of the value
     */
    private final boolean link_;

    /**
     * Shared end of every name chain; it contributes empty strings and never reports recursion.
     */
    private static final InstanceName NULL_PARENT = new NullParent();
    /**
     * Only ever switched on, by setNonLocalScope(); it stops recursion checks at this node.
     */
    private boolean nonLocalScope_;

    /**
     * Creates instance name with no instance name prefix and a simple name of a root property, 
     * which is used to instantiate factory.
     * @param root simple name of a root property, which is used to instantiate factory
     */
    public InstanceName(String root)
    {
        // A root is a link, so its config value name is the root string alone.
        this(root, NULL_PARENT, true);
    }
    
    /**
     * Creates instance name. Instantiates name of an element in a config tree by appending
     * element (property key) simple name to its parent element instance name, which uniquely
     * identifies the value.
     * @param element config property key
     * @param parent the name of the parent element in a config tree
     */
    public InstanceName(String element, InstanceName parent)
    {
        this(element, parent, false);
    }

    /**
     * Creates instance name. Instantiates name of an element in a config tree by appending
     * element (property key) simple name to its parent element instance name, which uniquely
     * identifies the value.
     * @param element name of an element in a config tree 
     * @param parent name of the parent element in a config tree
     * @param link if <code>true</code> name contains full name of the value 
     */
    public InstanceName(String element, InstanceName parent, boolean link)
    {
        super();
        if (element == null)
        {
            throw new IllegalArgumentException("null element");
        }
        name_ = element;
        
        if (parent == null)
        {
            throw new IllegalArgumentException("null parent");
        }
        parent_ = parent;
        
        link_ = link;
    }
    
    /**
     * Constructor for null parent.
     */
    private InstanceName()
    {
    	// Null fields exist only in the sentinel, which overrides every method that would
    	// dereference them.
    	name_ = null;
    	parent_ = null;
    	link_   = false;
    }

    public void setNonLocalScope()
    {
        nonLocalScope_ = true;
    }

    public String getFullName()
    {
        // Concatenates every element up to the root, including link names. Example: "@(a)", then
        // link "@(b)", then "[0]" gives "@(a)@(b)[0]".
        return parent_.getFullName()+name_;
    }

    public String toString()
    {
    	return getConfigValueName();
    }

    public String getConfigValueName()
    {
    	if (link_)
        {
            // A link restarts the config value name. For the example above it gives "@(b)[0]".
            return name_;
        	
        }
        return parent_.getConfigValueName()+name_;
    }

    protected String getLinkName()
    {
        if (link_)
        {
            // Used by toString output to show which reference a value came from.
            return name_+" = ";
        }
        return "";
    }

    public boolean containsRecursiveElement(String element)
    {
        // We cannot detect recursion if we cross the scope boundary,
        // cause we cannot figure out which factory is
        // considered to be destroyed while advancing in time.
        // Consider jvm scope recursion, which is followed by general
        // scope element 
        // It is intercepted by local general scope configuration, which is loaded
        // after jvm scope element was already instantiated. So, we assume that
        // it is the same scope for all sub factories, until they develop their 
        // own subfactories of other scopes. The idea is that check for recursion 
        // is intended only to prevent error caused by error invalid config entry.
        // After this error is eliminated, no recursive values at runtime are possible.
        if (nonLocalScope_)
        {
            return false;
        }
        // Compares each element's simple name, not the concatenated name, against the reference.
        if (name_.equals(element))
        {
            return true;
        }
        // Stops at the first non-local node, so ancestors above a scoped factory are never
        // checked.
        return parent_.containsRecursiveElement(element);
    }

    private static class NullParent extends InstanceName
    {
        private NullParent()
        {
            super();
        }

        public boolean containsRecursiveElement(String element)
        {
            return false;
        }

        public String getConfigValueName()
        {
            return "";
        }

        public String toString()
        {
            return "";
        }

        public String getFullName()
        {
            return "";
        }
    }
}
