/*
 * Builds a java.util.Map from a spec map whose values are turned into child factories. init must
 * run once, before anything else: it makes one child factory per spec entry, named ["key"] under
 * this instance's name, keeps them in spec order and drops the spec. Each instantiateInstance call
 * then returns a new HashMap that holds, for every key, the value its child factory creates with
 * the same context.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates values of the type java.util.Map
 */
final class MapInstanceFactory extends InstanceFactoryBase {
  /**
   * Creates factory.
   * @param instanceName instance name
   * @param valuesSpec entries of the map being created, keyed by map keys
   */
  public MapInstanceFactory(InstanceName instanceName, Map valuesSpec) {
    super(instanceName);
    assert valuesSpec != null;
    valuesSpec_ = valuesSpec;
  }

  /**
   * Calling init a second time would fail, because valuesSpec_ is set to null at the end.
   */
  public void init(FactoryInstantiationContext ctx) {
    values_ = new LinkedHashMap(valuesSpec_.size());
    for (Iterator iter = valuesSpec_.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      InstanceFactoryBase value = InstanceFactoryFactory.createInstanceFactory(
        new InstanceName("[\"" + entry.getKey() + "\"]", instanceName_),
        entry.getValue(), ctx);
      values_.put(entry.getKey(), value);
    }
    valuesSpec_ = null;
  }

  public Object instantiateInstance(IInstantiationContext ctx) {
    // A fresh map is built on every call, so callers never share one result map.
    Map result = new HashMap(values_.size());
    int index = 0;
    for (Iterator iter = values_.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      result.put(entry.getKey(), ((InstanceFactoryBase) entry.getValue()).createInstance(ctx));
      ++index;
    }
    return result;
  }

  public Class getInstanceClass() {
    return HashMap.class;
  }

  /**
   * Factories of the map values, keyed by map keys.
   */
  private Map values_;
  private Map valuesSpec_;

  protected void toString(ToStringCollector c) {
    c.append(instanceName_.getLinkName() + "{");
    c.nl();
    c.incIndent();
    for (Iterator iter = values_.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      // Keys are cast to String here, so this printout only works for maps whose keys are strings.
      String key = (String) entry.getKey();
      InstanceFactoryBase value = (InstanceFactoryBase) entry.getValue();
      c.append(key + " = ");
      value.toString(c);
      c.append(";");
      c.nl();
    }
    c.decIndent();
    c.append("}");
  }
}
