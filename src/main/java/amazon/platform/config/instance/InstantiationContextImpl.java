/*
 * Backs the instantiation context with a HashMap, so a later put under an equal key replaces the
 * earlier object.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Map;

final class InstantiationContextImpl implements IInstantiationContext
{
    private Map values_ = new HashMap();

    public void put(Object key, Object value)
    {
        values_.put(key, value);
    }

    public Object get(Object key)
    {
        return values_.get(key);
    }
}
