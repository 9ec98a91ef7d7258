package amazon.platform.config;

/**
 * One top-level "key = value;" entry of a configuration file, in file order.
 */
public class Pair {

    public final String key;
    public final Object value;

    public Pair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String toString() {
        return key + " = " + value;
    }
}
