package amazon.platform.config;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of realms read from configuration.
 * 
 */
public class RealmSet {

  private static final Logger logger = LogManager.getLogger(RealmSet.class);

  /**
   * The realms in this RealmSet.
   */
  private final Realm[] realms_;

  /**
   * The prefix applied to keys used to look up realm sets
   */
  private static final String KEY_PREFIX = "FLRealmSet.";

  /**
   * Simple constructor.
   * 
   * @param key
   *          the configuration key below FLRealmSet that identifies the realms
   *          in this set
   */
  public RealmSet(String key) {
    // The lookup runs before the Universal check so that a configured Universal entry can be
    // reported.
    Vector realms = (Vector) AppConfig.findObject(KEY_PREFIX + key);
    if (key.equals("Universal")) {
      if (realms != null) {
        logger.warn("FLRealmSet.Universal present in configuration, but is "
            + "special cased in the code to contain \"" + Realm.Universal.name() + "\"");
      }
      // Universal always holds exactly the single "*" realm, whatever the configuration contains.
      realms_ = new Realm[1];
      realms_[0] = Realm.Universal;
    } else if (realms == null) {
      throw new AppConfigException("Requested realm set for key " + key + " not found");
    } else {
      realms_ = new Realm[realms.size()];
      for (int i = 0; i < realms_.length; i++) {
        // Each configured element must be a String.
        realms_[i] = AppConfig.createRealm((String) realms.elementAt(i));
      }
    }
  }

  /**
   * Returns the realms in this realm set.
   * 
   * @return an array of {@link Realm} instances
   */
  public Realm[] realms() {
    // Returns a copy so callers cannot reorder or replace entries in this set; the Realm objects
    // themselves are shared.
    return realms_.clone();
  }
}
