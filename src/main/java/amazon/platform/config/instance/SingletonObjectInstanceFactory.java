package amazon.platform.config.instance;

/**
 * Creates singleton objects.
 */
final class SingletonObjectInstanceFactory extends InstanceFactoryBase {

  /**
   * Creates factory.
   * @param factory factory which simulates singleton
   */
  public SingletonObjectInstanceFactory(
    InstanceFactoryBase factory, ValueScope scope) {
    super(factory.getInstanceName());
    assert factory != null;
    assert scope != null;
    factory_ = factory;
    scope_ = scope;
  }

  /**
   * Because the method is synchronized, other threads wait until the instance is fully
   * initialized. A recursive call on the same thread re-enters and gets the instance before its
   * properties are set.
   */
  public synchronized Object instantiateInstance(IInstantiationContext ctx) {
    if (!instantiated_) {
      instance_ = factory_.instantiateInstance(ctx);
      // The separate flag lets a null instance still count as created.
      instantiated_ = true;
      // !!!! CAREFUL !!!! with circular references - the following method 
      // "initInstance" can result in recursive call to "instantiateInstance"
      // above. So, since instantiated_ and instance_ assigned before 
      // initInstance. Avoid infinite recursion and resulting on different
      // instances of the same singleton created
      factory_.initInstance(instance_, ctx);
    }
    return instance_;
  }

  public Class getInstanceClass() {
    return factory_.getInstanceClass();
  }

  private final InstanceFactoryBase factory_;
  /**
   * The scope is used only in toString.
   */
  private final ValueScope scope_;

  private Object instance_;

  private boolean instantiated_;

  protected void toString(ToStringCollector c) {
    c.append("SINGLETON(valueScope=" + scope_ + ")OF");
    if(c.visited(this)) {
      c.append(factory_.getInstanceName().toString());
    } else {
      c.addVisited(this);
      factory_.toString(c);
    }
  }
  
  /**
   * Clears the stored singleton instance.
   */
  synchronized void clearSingleton() {
    instance_ = null;
    instantiated_ = false;
  }
}
