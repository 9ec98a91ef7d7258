package amazon.platform.config;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class splits up a key into a number of String tokens, which can then be
 * iterated through using {@link #next()} and {@link #hasNext()}.
 */
final class KeyTokenizer {
  private String key_;

  List  elements_ = new LinkedList();
  int          position_; // the next string to return if this.hasNext()

  /**
   * Constructor.
   * 
   * @param key
   *          a key
   */
  public KeyTokenizer(String key) throws AppConfigException {
    key_ = key;
    // Delimiters are returned as tokens so misplaced dots can be detected: "a.b" yields "a", ".",
    // "b".
    StringTokenizer tk = new StringTokenizer(key, ".", true); // return delims
    // tokens validation
    if (!tk.hasMoreElements()) {
      throw new AppConfigException("empty key");
    }

    // initial token validation
    String element = tk.nextToken();
    check(!element.equals("."));
    elements_.add(element);

    // rest tokens validation
    while (tk.hasMoreTokens()) {
      element = tk.nextToken();
      check(element.equals("."));
      // Rejects a trailing dot, as in "a.b."; the checks around it reject a leading dot and
      // doubled dots such as "a..b".
      check(tk.hasMoreElements());

      element = tk.nextToken();
      check(!element.equals("."));
      elements_.add(element);
    }
  }

  /**
   * Returns <code>true</code> if there is another element of the hierarchy.
   * <p>
   * This method is equivalent to
   * {@link java.util.StringTokenizer#hasMoreElements()}.
   */
  public boolean hasNext() {
    return position_ < elements_.size();
  }

  /**
   * Returns the next element of the hierarchy.
   */
  public String next() {
    // Callers must check hasNext() first, because reading past the end throws from the list.
    return (String) elements_.get(position_++);
  }

  /**
   * Get a copy of the KeyTokenizer at the point when this is called (for pass
   * offs of a sub-KeyTokenizer)
   */
  public KeyTokenizer getCopy() {
    // The copy shares the same element list and gets only its own position, so advancing one does
    // not move the other.
    return new KeyTokenizer(elements_, position_);
  }

  /**
   * Just a simple private constructor
   */
  private KeyTokenizer(List elements, int position) {
    elements_ = elements;
    position_ = position;
  }

  private void check(boolean condition) {
    if (!condition) {
      throw new AppConfigException("Cannot parse key: " + key_);
    }
  }
}
