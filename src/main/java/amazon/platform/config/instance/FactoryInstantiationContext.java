/*
 * Caches scope-wrapped factories for one factory build, keyed by config value name, with
 * FACTORY-scope wrappers in one map and INSTANTIATION-scope wrappers in the other. Lookups return
 * null for an unknown name, so the builder calls a get method first and uses the matching create
 * method only when nothing is cached.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Map;

/**
 * A facade to some of the context which is passed from a InstanceFactoryBase
 * to another while those factories are instantiated.
 */
final class FactoryInstantiationContext
{
	private final Map factoryScopeFactories_ = new HashMap();
	private final Map instantiationScopeFactories_ = new HashMap();
	
	public FactoryInstantiationContext()
	{
		// nothing
	}
	
	public InstanceFactoryBase getFactoryScopeFactory(String configValueName)
	{
		return (InstanceFactoryBase)factoryScopeFactories_.get(configValueName);
	}
	
	public InstanceFactoryBase getFactoryScopeInstantiation(String configValueName)
	{
		return (InstanceFactoryBase)instantiationScopeFactories_.get(configValueName);
	}
	
	public InstanceFactoryBase createFactoryScopeFactory(String configValueName, InstanceFactoryBase factory)
	{
		// Put replaces any earlier wrapper under the same name, and the returned wrapper is the
		// one that later lookups find.
		InstanceFactoryBase result = new SingletonObjectInstanceFactory(factory, ValueScope.FACTORY);
		factoryScopeFactories_.put(configValueName, result);
		return result;
	}
	
	public InstanceFactoryBase createFactoryScopeInstantiation(String configValueName, 
														 	   InstanceFactoryBase factory)
	{
		InstanceFactoryBase result = new ObjectInstanceFactoryScopeInstantiation(factory);
		instantiationScopeFactories_.put(configValueName, result);
		return result;
	}	
}
