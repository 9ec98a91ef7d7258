/*
 * Hands back the same non-null value, fixed at construction, on every instantiateInstance call,
 * and reports that value's runtime class as the instance class; the context is ignored.
 */
package amazon.platform.config.instance;

final class ValueInstanceFactory extends InstanceFactoryBase {
  public ValueInstanceFactory(InstanceName instanceName, Object value) {
    super(instanceName);
    if (value == null) throw new IllegalArgumentException(
      "null argument value created from " + instanceName);
    value_ = value;
  }

  public Object instantiateInstance(IInstantiationContext ctx) {
    return value_;
  }

  public Class getInstanceClass() {
    return value_.getClass();
  }

  /**
   * The value that is always returned by this factory
   */
  private Object value_;

  /**
   * value_ is never null, so this matches the collector form below.
   */
  public String toString() {
    return instanceName_.getLinkName() + value_.toString();
  }

  protected void toString(ToStringCollector c) {
    c.append(instanceName_.getLinkName() + String.valueOf(value_));
  }
}
