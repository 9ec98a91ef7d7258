package amazon.platform.config.instance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This contains the specification of lists. It expands all of its members as
 * well (if any of them is of special (config) types and it recursively creates
 * lists and maps. 
 * This factory (along with MapInstanceFactory) is used to create the config 
 * tree based on the string tree read from the appconfig object.
 * Value-node types are only one string, map and list.
 */
final class ListInstanceFactory extends InstanceFactoryBase
{
    private List elements_;

    /**
     * This is the original specification. It is discarded once
     * "elements_" has been built.
     */
    private List elementsSpec_;

    /**
     * Creates the list instance factory of the list.
     * @param instanceName the name of the list instance
     */
    public ListInstanceFactory(InstanceName instanceName, List elementsSpec)
    {
        super(instanceName);
        assert elementsSpec != null;
        elementsSpec_ = elementsSpec;
    }

	/* (non-Javadoc)
	 * @see amazon.platform.config.instance.InstanceFactoryBase#init(FactoryInstantiationContext)
	 */
    public void init(FactoryInstantiationContext ctx)
	{
        // Child factories are built here rather than in the constructor, so they can share the
        // build context. init must run exactly once, before instantiation or toString.
        elements_ = new ArrayList(elementsSpec_.size());
        int i = 0;
        for (Iterator iter = elementsSpec_.iterator(); iter.hasNext();)
        {
            Object element = iter.next();
            // Elements are named by index, for example "@(list)[0]", "@(list)[1]".
            elements_.add(InstanceFactoryFactory.createInstanceFactory(
            	new InstanceName("[" + i++ + "]", instanceName_), element, ctx));
        }
        // Dropped once the child factories exist; only elements_ is used afterwards.
        elementsSpec_ = null;
	}
    
    /**
     * Create a list of instances of elements in a list (as specified in the
     * spec passed to the factory).   
     * @return list of instances
     */
    public Object instantiateInstance(IInstantiationContext ctx)
    {
        // Each call returns a new list in specification order. Every element uses the same
        // context, so values stored in it are shared across elements.
        final List result = new ArrayList(elements_.size());
        int index = 0;
        for (Iterator iter = elements_.iterator(); iter.hasNext();)
        {
            InstanceFactoryBase element = (InstanceFactoryBase)iter.next();
            // The index always equals the current size, so this is a plain append.
            result.add(index, element.createInstance(ctx));
            ++index;
        }
        return result;
    }

    public Class getInstanceClass()
    {
        // Matches the concrete type built by instantiateInstance.
        return ArrayList.class;
    }

    protected void toString(ToStringCollector c)
    {
        // Writes the elements one per line between parentheses, separated by commas, indented one
        // level.
        c.append(instanceName_.getLinkName()+"(");
        c.nl();
        c.incIndent();
        for (Iterator iter = elements_.iterator(); iter.hasNext();)
        {
            InstanceFactoryBase entry = (InstanceFactoryBase)iter.next();
            entry.toString(c);
            if (iter.hasNext())
            {
                c.append(",");
            }
            c.nl();
        }
        c.decIndent();
        c.append(")");
    }
}
