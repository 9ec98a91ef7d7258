package amazon.platform.config.instance;

/**
 * Modifies behavior of an object instance factory if its scope is "instantiation"
 */
final class ObjectInstanceFactoryScopeInstantiation extends InstanceFactoryBase {
  /**
   * Creates factory.
   * @param factory factory which implements instantiation scope behavior
   */
  public ObjectInstanceFactoryScopeInstantiation(
    InstanceFactoryBase factory) {
    // The wrapper uses the wrapped factory's name, so both report the same instance.
    super(factory.getInstanceName());
    assert factory != null;
    factory_ = factory;
  }

  public Object instantiateInstance(IInstantiationContext ctx) {
    // The holder is stored in the context keyed by this factory, giving one value per
    // instantiation context.
    ValueHolder holder = (ValueHolder) ctx.get(this);
    if (holder == null) {
      holder = new ValueHolder();
      holder.value = factory_.instantiateInstance(ctx);
      ctx.put(this, holder);
      // WARN: careful with circular references - the following method 
      // initInstance can result on call to "instantiateInstance" 
      // above (for the same value). If we don't keep holder in the ctx,
      // it will be instantiated again resulting in the inconsistent 
      // state when two different instances are created for the same value
      // (for the instantiation scope). If it becomes harmful, the solution 
      // is to move "initInstance"  somewhere else ouside createInstance 
      factory_.initInstance(holder.value, ctx);
    }

    return holder.value;
  }

  public Class getInstanceClass() {
    return factory_.getInstanceClass();
  }

  /**
   * Keeping the value in a holder means a null result is still recorded as created.
   */
  private static class ValueHolder {
    public Object value;
  }

  private final InstanceFactoryBase factory_;

  protected void toString(ToStringCollector c) {
    c.append("SINGLETON(valueScope=instantiation)OF");
    // The visited check stops endless output when factories reference each other in a cycle.
    if (c.visited(this)) {
      c.append(factory_.getInstanceName().toString());
    } else {
      c.addVisited(this);
      factory_.toString(c);
    }
  }
}
