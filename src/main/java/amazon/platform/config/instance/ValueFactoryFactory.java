package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;

/**
 * Creates values which are returned from method of calling of an 
 * implementation of valueFactory (which should implement IInstanceFactory)
 */
final class ValueFactoryFactory extends InstanceFactoryBase {
  /**
   * Creates factory.
   * @param instanceName instance name
   * @param valueFactory factory which creates valueFactory (implementation of IInstanceFactory)
   */
  public ValueFactoryFactory(InstanceName instanceName,
    InstanceFactoryBase valueFactory) {
    super(instanceName);
    assert valueFactory != null;
    // This check runs at construction, against the class the wrapped factory reports.
    if(!IInstanceFactory.class.isAssignableFrom(valueFactory.getInstanceClass())) {
      throw new AppConfigException(
        instanceName + "valueFactory doesn't implement IInstanceFactory interface");
    }
    valueFactory_ = valueFactory;
  }

  public Object instantiateInstance(IInstantiationContext ctx) {
    // This is two steps: create the configured IInstanceFactory, then return what it creates.
    IInstanceFactory factory = (IInstanceFactory) valueFactory_.createInstance(ctx);
    try {
      return factory.createInstance();
    } catch(Exception e) {
      throw new RuntimeException(instanceName_
        + ": user provided factory " + factory
        + ".ceateInstance() Failure", e);
    }
  }

  public Class getInstanceClass() {
    // A fresh context is used here, so asking for the class creates a user factory independent of
    // any ongoing instantiation.
    IInstanceFactory factory = (IInstanceFactory) valueFactory_.createInstance(
      new InstantiationContextImpl());
    return factory.getInstanceClass();
  }

  private final InstanceFactoryBase valueFactory_;

  protected void toString(ToStringCollector c) {
    valueFactory_.toString(c);
  }
}
