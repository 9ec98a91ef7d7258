package amazon.platform.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of an AppConfig file parser.
 */
public class PropertyListParser {

  static Logger logger = LogManager.getLogger(PropertyListParser.class);

  /**
   * Each state names the token the grammar accepts next; for example, after a key only '=' or '+='
   * is valid (WANTS_EQUALS).
   */
  private static final int UNDEFINED = -1;

  private static final int WANTS_KEY = 0;

  private static final int WANTS_VALUE = 1;

  private static final int WANTS_ITEM = 2;

  private static final int WANTS_SEMICOLON = 3;

  private static final int WANTS_EQUALS = 4;

  private static final int WANTS_COMMA = 5;

  /**
   * Specifies whether the parser should expect a key, value, etc.
   */
  private int _state = WANTS_KEY;

  /**
   * Stack of all objects currently being decoded
   */
  private Vector _stack = null;

  private String _file = null;

  private BufferedReader _reader = null;

  /**
   * Read an AppConfig file.
   *
   * @param path the path the a configuration file
   *
   * @return the data structure representing the contents of the file.
   *
   * @exception FileNotFoundException if the file does not exist
   *
   * @exception IOException if an error occurs parsing the file
   */
  public static List parsePath(String path) throws FileNotFoundException, IOException {
    List result = null;
    FileInputStream fis = new FileInputStream(path);
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(fis));
      result = new PropertyListParser(r, path).getObject();
    } finally {
      // Close failures are ignored so they do not replace the parse result or the parse exception.
      try {
        fis.close();
      } catch (IOException e) {
      }
    }
    return result;
  }

  /**
   * Read an AppConfig InputStream
   *
   * @param is the InputStream to be read
   *
   * @return a data structure representing the parsed contents of the stream
   */
  public static List parseStream(InputStream is, String url) throws IOException {
    return parseStream(new InputStreamReader(is), url);
  }

  /**
   * Read a configuration stream
   *
   * @param reader java.io.Reader to read the stream from
   *
   * @param url the url for error messages
   *
   * @return a data structure representing the parsed contents of the stream
   */
  public static List parseStream(Reader reader, String url) throws IOException {
    BufferedReader r = new BufferedReader(reader);
    return new PropertyListParser(r, url).getObject();
  }

  /**
   * Read an AppConfig file, returning its top-level elements as a Map.
   *
   * @param path the path the a configuration file
   *
   * @return a map, whose keys are strings and values are key values.
   *
   * @exception FileNotFoundException if the file does not exist
   * 
   * @exception IOException if an error occurs parsing the file
   */
  public static Map parsePathToMap(String path) throws FileNotFoundException, IOException {

    Map ret = new HashMap();
    List values = PropertyListParser.parsePath(path);
    Pair next;

    for (Iterator iter = values.iterator(); iter.hasNext();) {
      next = (Pair) iter.next();
      // A later duplicate key overwrites an earlier one, and file order is lost in the HashMap. A
      // "+=" entry keeps its "+"-suffixed key and stays separate.
      ret.put(next.key, next.value);
    }
    return ret;
  }

  /**
   * Parse the given string data and return the corresponding object.
   *
   * @param data the string (to be parsed) containing an expression that
   *          corresponds to a configuration object (e.g. a Vector or a a Map).
   *
   * @return the parsed object
   */
  public static Object parseObject(String data) throws IOException {
    // The text is wrapped as a one-line assignment so the normal grammar parses it; "(a, b)"
    // returns a Vector holding "a" and "b".
    BufferedReader r = new BufferedReader(new StringReader("key = " + data + ";"));
    List list = new PropertyListParser(r, null).getObject();
    return ((Pair) list.get(0)).value;
  }

  private PropertyListParser(BufferedReader reader, String source) throws FileNotFoundException {
    _reader = reader;
    _file = source;
  }

  private void push(Object object) {
    _stack.add(object);
  }

  /**
   * After the top is removed, the state follows the new container: inside a Map or at file level
   * ';' comes next, inside an array ',' or ')'. The file-level list is always the single bottom
   * entry.
   */
  private Object pop() {
    Object object = _stack.lastElement();
    _stack.removeElementAt(_stack.size() - 1);
    if (_stack.size() != 0) {
      Object head = _stack.lastElement();
      if (head instanceof Map || (_stack.size() == 1 && head instanceof List)) {
        _state = WANTS_SEMICOLON;
      } else if (head instanceof Vector) {
        _state = WANTS_COMMA;
      } else {
        throw new AppConfigException("Invalid top of stack after pop(): " + head.getClass().getName());
      }
    }
    return object;
  }

  private Object head() {
    return _stack.lastElement();
  }

  private void assignValue(Object value) {
    Object head = head();

    // The key pushed in WANTS_KEY must be on top. It is removed, and the value is stored under it
    // in the enclosing Map, or as a Pair in the file-level list, which keeps file order and
    // duplicates.
    if (head instanceof String) {
      String key = (String) pop();
      Object top = head();

      if (top instanceof Map) {
        ((Map) top).put(key, value);
      } else {
        ((List) top).add(new Pair(key, value));
      }
      _state = WANTS_SEMICOLON;
    } else {
      throw new AppConfigException("Unexpected object type on top of stack: " + head.getClass().getName());
    }
  }

  private void assignItem(Object value) {
    Object head = head();
    if (head instanceof Vector) {
      ((Vector) head).add(value);
      _state = WANTS_COMMA;
    } else {
      throw new AppConfigException("Unexpected object type on top of stack: " + head.getClass().getName());
    }
  }

  /**
   * Words and quoted strings become keys or values depending on the state. A word arriving where
   * ';' or ',' is expected, such as two values in a row, falls to the default case and fails.
   */
  private void handleToken(Object object) throws Exception {
    switch (_state) {
      case WANTS_KEY:
        push(object);
        _state = WANTS_EQUALS;
        break;
      case WANTS_VALUE:
        assignValue(object);
        break;
      case WANTS_ITEM:
        assignItem(object);
        break;
      case UNDEFINED:
        throw new Exception("handleToken -- undefined state (token='" + object.toString() + "')");
      case WANTS_EQUALS:
        throw new Exception("Unhandled state for non-special tokens: WANTS_EQUALS");
      default:
        throw new Exception("handleToken -- unknown state '" + _state + "' (token='" + object.toString() + "')");
    }
  }

  private void endDictionary() {
    if ((!(head() instanceof Map)) || (_state != WANTS_KEY && _state != WANTS_SEMICOLON)) {
      throw new AppConfigException("Extra '}' at end of dict or missing ';' at end of line.");
    }
    pop();
  }

  private void beginDictionary() {
    if (_state != WANTS_VALUE && _state != WANTS_ITEM) {
      System.err.println("beginDictionary -- not expecting value (misplaced '{')");
    }
    Map map = new LinkedHashMap();
    // The new map is attached to its key or array before it is pushed, so it is already in place
    // while its contents are parsed.
    if (head() instanceof String) {
      assignValue(map);
    } else if (head() instanceof Vector) {
      assignItem(map);
    } else {
      throw new AppConfigException("Unexpected type on top of stack: " + head().getClass().getName());
    }
    push(map);
    _state = WANTS_KEY;
  }

  private void endArray() {
    if (head() instanceof Vector) {
      // Closes an empty array "()" or one with a trailing comma "(a,)", both of which leave
      // WANTS_ITEM, or a non-empty array after its last item.
      if (_state == WANTS_ITEM || (_state == WANTS_COMMA && ((Vector) head()).size() > 0)) {
        pop();
      }
    } else {
      throw new AppConfigException("Expected Vector on top of stack" + head());
    }
  }

  private void beginArray() {
    if (_state != WANTS_VALUE && _state != WANTS_ITEM) {
      System.err.println("beginArray -- not expecting value (misplaced '(')");
    }
    Vector vector = new Vector();
    if (head() instanceof String) {
      assignValue(vector);
    } else if (head() instanceof Vector) {
      assignItem(vector);
    } else {
      throw new AppConfigException("Unexpected type on top of stack: " + head().getClass().getName());
    }
    push(vector);
    _state = WANTS_ITEM;
  }

  /**
   * Create a properly setup AlteredStreamTokenizer.
   */
  private static AlteredStreamTokenizer getAlteredStreamTokenizer(BufferedReader reader) {
    AlteredStreamTokenizer st = new AlteredStreamTokenizer(reader);
    // Clearing the default syntax turns off number parsing, so "10" comes back as the word "10".
    // Characters not declared here, such as '=', ';', ',', '+', '(' and '{', come back as
    // single-character tokens.
    st.resetSyntax();
    st.quoteChar('"');
    st.commentChar('#');
    st.eolIsSignificant(false);
    st.whitespaceChars(' ', ' ');
    st.whitespaceChars('\n', '\n');
    st.whitespaceChars('\t', '\t');
    st.whitespaceChars('\r', '\r');

    // Letters, digits and the extra characters below form words.
    st.wordChars('a', 'z');
    st.wordChars('A', 'Z');
    st.wordChars('1', '9');
    st.wordChars('0', '0');
    // Including '$', '^' and '%' keeps macro references and their escapes inside a single word.
    String wordChars = "./\\-*&@!':<>?|[]_^$%";
    for (int i = wordChars.length() - 1; i >= 0; i--) {
      st.wordChars(wordChars.charAt(i), wordChars.charAt(i));
    }

    return st;
  }

  private List getObject() throws FileNotFoundException, IOException {

    _stack = new Vector();
    // The bottom list collects file-level Pairs in order, and it must be the only entry left at
    // end of input.
    push(new ArrayList());

    AlteredStreamTokenizer st = getAlteredStreamTokenizer(_reader);
    while (st.nextToken() != StreamTokenizer.TT_EOF) {

      try {
        switch (st.ttype) {
          case ',':
            if (_state != WANTS_COMMA) {
              throw new AppConfigException("',' encountered when not expcted");
            }
            _state = WANTS_ITEM;
            break;
          case '(':
            beginArray();
            break;
          case ')':
            endArray();
            break;
          case '{':
            beginDictionary();
            break;
          case '}':
            endDictionary();
            break;
          case '=':
            if (_state != WANTS_EQUALS) {
              throw new AppConfigException("'=' encountered when not expected");
            }
            _state = WANTS_VALUE;
            break;
          case '+': // Special handling for += key modifier
            if (_state != WANTS_EQUALS) {
              throw new AppConfigException("'+' encountered when not expected");
            }
            // The key is replaced directly on the stack rather than through pop(), which would
            // reset the state; "a += (x);" is stored under the key "a+".
            if (st.nextToken() != '=') {
              throw new AppConfigException("'+ must be used only as part of '+='");
            }
            String key = (String) _stack.lastElement();
            _stack.removeElementAt(_stack.size() - 1);
            key += "+";
            _stack.addElement(key);
            _state = WANTS_VALUE;
            break;
          case ';':
            if (_state != WANTS_SEMICOLON) {
              throw new AppConfigException("';' encountered when not expected");
            }
            _state = WANTS_KEY;
            break;
          case StreamTokenizer.TT_WORD:
            // Necessary because string tokens and words are both tokens;
            // We don't want to treat them the same.
          case '"':
            // Quoted strings arrive without their quotes and are handled like words.
            handleToken(st.sval);
            break;
          default:
            throw new AppConfigException("Unexpected token in parsing: " + st.sval);
        }
      } // end of tokenization loop
      catch (Exception e) {
        String msg;
        if (_file != null) {
          msg = "In file " + _file + ": parse error at line number " + st.lineno() + ":(state=";
        } else {
          msg = "Parse error in command-line or system property value :(state=";
        }

        msg += _state + ",ttype=" + st.ttype + ",st=[" + st.toString() + "])" + e.getMessage();

        // Any failure, including AppConfigException, is rethrown as an IOException that carries
        // the source, line, state and token type, with the original as its cause.
        IOException ee = new IOException(msg);
        ee.initCause(e);
        throw ee;
      }
    }

    if (_state != WANTS_KEY || _stack.size() != 1) {
      // A trailing file-level key with no '=' is dropped with a logged error rather than failing the
      // parse.
      if (_state == WANTS_EQUALS && _stack.size() == 2) {
        String error = "The last line is missing the equal sign. Ignored.";
        logger.error(error);
        pop();
      } else if (_file != null) {
        throw new AppConfigException("In file "
            + _file
            + " : improperly formed file. Check to make sure you close any and all dictionaries and/or arrays that you have opened.");
      } else {
        throw new AppConfigException("Improperly formed command line or system property value");
      }
    }

    return (List) pop();

  }

  /**
   * Public access to the bit of code that lets us convert a string to the
   * appconfig format.
   *
   * @param word - the String to turn into an appconfig format string
   *
   * @return the appconfig format word
   */
  public static String ensureConfigFormatOnWord(String word) {
    AlteredStreamTokenizer st = getAlteredStreamTokenizer(new BufferedReader(new StringReader(word)));

    return st.convertToWord(word);
  }
}
