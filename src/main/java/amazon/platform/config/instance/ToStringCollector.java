/*
 * Accumulates indented multi-line text for printing factory trees. Indentation is added lazily on
 * the first append after nl, so an incIndent or decIndent between nl and append applies to that
 * line; decIndent does nothing at zero depth. The visited set lets factories detect cycles:
 * callers check visited before addVisited, which throws on a repeat.
 */
package amazon.platform.config.instance;

import java.util.HashSet;
import java.util.Set;

class ToStringCollector {
  private static final String INDENT = "  ";
  private String indent_ = "";
  private boolean needIndent_;
  private StringBuffer result_ = new StringBuffer();
  public void incIndent() {
    indent_ += INDENT;
  }
  public void decIndent() {
    if(indent_.length() >= INDENT.length()) {
      indent_ = indent_.substring(0, indent_.length() - INDENT.length());
    }     
  }
  public void append(String s) {
    if(needIndent_) {
      result_.append(indent_);
      needIndent_ = false;
    }
    result_.append(s);
  }
  
  public void nl() {
    result_.append(NL);
    needIndent_ = true;
  }
  
  public String getResult() {
    return result_.toString();
  }
  
  public void addVisited(InstanceFactoryBase factory) {
    if(!visited_.add(factory)) {
      throw new IllegalArgumentException("already visited " + factory);
    }
  }

  public boolean visited(InstanceFactoryBase factory) {
    return visited_.contains(factory);
  }
  
  private static final String NL = System.getProperty("line.separator");
  private final Set<InstanceFactoryBase> visited_ = new HashSet<InstanceFactoryBase>();
}
