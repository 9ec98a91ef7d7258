package amazon.platform.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

class Macros {

  /**
   * Storage for the 'macros'
   */
  private final Map macros_ = new HashMap();

  /**
   * Characters we check for when looking for a macro
   */
  private final static String WHITESPACE = " \n\t\r";

  /**
   * The terminating characters for a macro inside a configuration string
   */
  private final static String VALID_MACRO_TERMINATORS = "$./\\,-)(*&%#@!'\";:<>?|][}{+=^";

  /**
   * The entire set of macro terminating characters (whitespace checked
   * separately)
   */
  private final static String ALL_MACRO_TERMINATORS = WHITESPACE + VALID_MACRO_TERMINATORS;

  Macros() {
  }

  /**
   * Register a simple macro substitution
   * 
   * @param name
   *          the name of the macro
   * @param value
   *          the text substituted in for /name/
   */
  void addMacro(String name, String value) {
    // Macro names include the leading "$", matching the names that expandMacros() extracts.
    if (name == null || value == null || !name.startsWith("$")) {
      throw new AppConfigException("Can't register macro with invalid name(" + name + ") or value(" + value + ")");
    }

    macros_.put(name, value);
  }

  /**
   * Get the "value" for a given macro
   * 
   * @param name The name of the macro
   * @return the value, or, if there is none, return the name.
   */
  String getValueForMacro(String name) {
    // An unknown macro expands to its own name, so "$UNSET" is left in the text unchanged.
    String value = (String) macros_.get(name);
    if (value != null)
      return value;
    else
      return name;
  }

  /**
   * Expand all the macros in all the strings in this object
   * 
   * @param input An AppConfig object (String, Map, or Vector)
   * @return An AppConfig object
   */
  Object expandAllMacros(Object input) {

    if (input instanceof String) {
      // Since input is a String, there can be no pointers in it. Just return
      // the expanded
      // input string.
      return expandMacros((String) input);

    } else if (input instanceof Map) {
      Collection c = ((Map) input).entrySet();
      Iterator i = c.iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        Object o = entry.getValue();
        // String entries are rewritten in place, so the Map or Vector passed in is modified as
        // well as returned. Only Map and Vector containers are walked.
        if (o instanceof String) {
          entry.setValue(expandMacros((String) o));
        } else {
          // Process all of the rest of the keys
          expandAllMacros(entry.getValue());
        }
      }

    } else if (input instanceof Vector) {
      Vector vec = (Vector) input;

      for (int i = 0; i < vec.size(); i++) {
        Object o = vec.elementAt(i);
        if (o instanceof String) {
          vec.setElementAt(expandMacros((String) o), i);

        } else {
          // Process all of the rest of the keys
          expandAllMacros(o);
        }
      }
    }

    return input;
  }

  /**
   * Expand all macros in a simple string
   * 
   * @param input The input string
   * @return The macro-expanded string
   */
  // CHECKSTYLE:OFF
  String expandMacros(String input) {

    // CHECKSTYLE:ON
    int macroStart = 0;

    while ((macroStart = input.indexOf("$", macroStart)) != -1 && macroStart < input.length()) {

      // Check for an escaped '$'; skip over it
      if (macroStart > 0 && input.charAt(macroStart - 1) == '^') {
        input = input.substring(0, macroStart - 1) + input.substring(macroStart);
        continue;
      }

      // Create a string tokenizer at this position, find the macro by
      // looking at the first token
      String afterMacroStart = input.substring(macroStart + 1);
      // The name runs from just after the "$" to the first whitespace or terminator character.
      StringTokenizer st = new StringTokenizer(afterMacroStart, WHITESPACE + VALID_MACRO_TERMINATORS);
      // A '$' with no name after it, as at the end of the text, is left as it is.
      if (!st.hasMoreTokens()) {
        break;
      }
      String macroAfterDollar = st.nextToken();
      String macroName;

      // The +1 counts the "$" itself. For "$HOME/bin", macroEnd is 5, which points at "/".
      int macroEnd = macroStart + macroAfterDollar.length() + 1; // Parse offset to get actual end of the macro.

      // For example, the "$1" in "$1 x" keeps its dollar.
      if (macroEnd != input.length() && WHITESPACE.indexOf(input.charAt(macroEnd)) != -1) {
        // The macro name is immediately followed by whitespace, which
        // means that the $ should be left (i.e., ignored) so it can be
        // used in an RE or just printed out to the user. This is just a
        // guess so it works a vast majority of the time.
        macroStart = macroEnd;
        continue;
      }

      macroName = input.substring(macroStart, macroEnd);

      String newValue = input.substring(0, macroStart) + getValueForMacro(macroName);

      // Skip past the macro after inserting its value
      macroStart = newValue.length();
      if (macroEnd != input.length()) {
        // A "$" directly after the name closes it and is dropped. With $A set to "x", "$A$B"
        // becomes "xB".
        if (input.charAt(macroEnd) == '$') {
          macroEnd++; // Skip over $ terminator
        }
        input = newValue + input.substring(macroEnd, input.length());
      } else {
        input = newValue;
      }
    } // end macro processing

    return input;
  }
}
