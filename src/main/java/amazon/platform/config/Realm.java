package amazon.platform.config;

/**
 * <code>Realm</code> objects represent geography for AppConfig lookup
 * purposes.
 */
public class Realm {

  /**
   * Name of AppConfig key that keeps list of valid realms.
   */
  static final String VALID_REALMS_KEY = "FLRealmSet.ValidRealms";

  /**
   * The universal realm, which is visible in all cases.
   */
  public static final Realm Universal = new Realm("*", true);

  /**
   * Static method to get Realm instances.
   * 
   * 
   * @return a <code>Realm</code> instance
   */
  static Realm createRealm(String name) {
    // Uses the private constructor, so the name is stored without the public constructor's null
    // check.
    return new Realm(name, true);
  }

  /**
   * The string representation of this realm.
   */
  private final String name_;

  /*
   * Constructor for Universal.
   */
  private Realm(String name, boolean fake) {
    // The flag only selects this constructor signature; its value is not stored.
    name_ = name;
  }

  /**
   * Create a new Realm with the given name. The name given must be valid for
   * the AppConfig source being used.
   * 
   * @param name
   *          the name of the this realm
   */
  public Realm(String name) {
    if (name == null) {
      throw new AppConfigException("Null realm name specified to Realm constructor");
    }
    name_ = name;
  }

  /**
   * @return true if the object is equal to this Realm
   */
  // CHECKSTYLE:OFF
  public boolean equals(Object other) {
    // CHECKSTYLE:ON
    return (this == other || (other instanceof Realm && ((Realm) other).name().equals(name_)));
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Hashes only the name, consistent with equals(), which compares names alone; so new
    // Realm("*") equals Universal.
    return name_.hashCode();
  }

  /**
   * Returns the name of this realm.
   * 
   * @return the name of this Realm
   */
  public String name() {
    return name_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return name();
  }
}
