package amazon.platform.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class handles key levels below the top one in the hierarchy
 * described in amazon.platform.config ...it is used by
 * AppConfigTree to manage the tree.
 *
 */
class BranchNode {

    /** this BranchNode's value, or null if it doesn't have one **/
    private ValueNode value_;

    /** Map of String keys to BranchNode objects **/
    private Map       branchNodes_;
    private List      updateListeners_;
    private BranchNode  parent_;

    BranchNode(BranchNode parent) {

        value_ = null;
        branchNodes_ = new HashMap();
        // A listener added twice is notified twice. Each remove call drops only one occurrence.
        updateListeners_ = new ArrayList(); // appconfig: allow duplicates in listeners array
        parent_ = parent;
    }

    /**
    * Finds the node associated with <key> below this node.
    * If there isn't a complete <key> in the tree the createNodes
    * argument determines if this method creates the missing nodes;
    * otherwise it returns null. <BR><BR>
    *
    * A key is a set of strings separated by periods.
    * @param key a key that looks as may be multiply
    * nested, with each element separated by a
    * "." ["foo.bar.baz"]
    * @returns the branch node associated with key
    */
    BranchNode findNode(String key, boolean createNodes) {
        KeyTokenizer st = new KeyTokenizer(key);
        return findNode(st, createNodes);
    }


    /**
     * Uses up one component per level. "foo.bar.baz" walks three levels. With createNodes false,
     * null is returned at the first missing component. With createNodes true, the missing
     * intermediate nodes are created without values.
     */
    BranchNode findNode(KeyTokenizer keyComponents,
                        boolean createNodes) {

        String component = keyComponents.next();

        // get
        BranchNode child = (BranchNode) branchNodes_.get(component);

        // if not found, maybe create & add
        if (child == null) {
            if (!createNodes)
                return null;
            child = new BranchNode(this);
            branchNodes_.put(component, child);
        }

        // recursively process
        if (keyComponents.hasNext()) {
            return child.findNode(keyComponents, createNodes);
        }
        else {
            return child;
        }
    }

    /**
     *  Finds all of the nodes starting from the node associated with
     *  <key> and continuing below through any wildcards.  If there
     *  isn't a complete <key> in the tree, the list is empty.
     *
     * @param key a dotted set of strings ["foo.bar.baz"] that
     * may contain wildcards "*".
     * @return A List of nodes that contain all of the nodes
     *    that match key.
     */
    List findNodes(String key) {
        KeyTokenizer st = new KeyTokenizer(key);
        List result = new LinkedList();
        findNodes(st, result);
        return result;
    }

    /**
     *  Finds all of the nodes associated with <key> below this node,
     *  where a "*" component matches any single level.
     *
     * @param kt the keytokenizer
     * @param result a list to put the matching nodes into.
     */
    private void findNodes(KeyTokenizer kt,
                           List result) {

        String component = kt.next();

        // "*" matches any child name but exactly one level.
        if (component.equals("*")) {

            // go further down all possibly paths.
            Iterator i = branchNodes_.values().iterator();

            while (i.hasNext()) {
                BranchNode node = (BranchNode) i.next();

                // if more keys to process, recurse further
                if (kt.hasNext()) {
                    // Each branch gets its own copy because next() advances the tokenizer. A
                    // shared tokenizer would leave later siblings with too few components.
                    node.findNodes(kt.getCopy(), result);
                }
                // else node is last one, so add it
                else {
                    result.add(node);
                }
            }
        }

        else { // branchNodes instance

            BranchNode child = (BranchNode) branchNodes_.get(component);

            // if found
            if(child != null) {
                // if more keys to process, recurse further
                if (kt.hasNext()) {
                    // Only one path is followed here, so the tokenizer can be used up in place.
                    child.findNodes(kt, result);
                }
                // else node is last one, so add it
                else {
                    result.add(child);
                }
            }
        }
    }

    /**
    *   Finds all of the value nodes starting from this node.
    */
    void findAllValueNodes(List result) {

        // Depth-first, with a node's own value before its children. The order among children
        // follows the HashMap and is not fixed.
        ValueNode value = getValue();

        if (value != null) {
            result.add(value);
        }

        Iterator i = branchNodes_.values().iterator();

        while (i.hasNext()) {
            BranchNode node = (BranchNode) i.next();
            node.findAllValueNodes(result);
        }

    }

    /**
    *   Appends the given value to the node's value if possible
    *   @param fullKey is the fully qualified key of this node
    */
    void append(Object newValue, String fullKey, String fileFrom) {

        // Precondition: this node already holds a value. A null value_ throws
        // NullPointerException.
        value_.append(newValue, fullKey, fileFrom);
        valueChanged();
    }


    /**
    *   Inserts the given value as a default into the node's value
    *   @param fullKey is the fully qualified key of this node
    */
    void insertDefaultValue(Object newValue,
                                 String fullKey,
                                 String fileFrom) {
        value_.insertDefaultValue(newValue, fullKey, fileFrom);
        valueChanged();
    }

    /**
    * Sets the value for this given node.
    */
    void setValue(ValueNode value) {

        // value must not be null, because valueChanged() reads its full key.
        value_ = value;
        valueChanged();
    }

    ValueNode getValue(){
        return value_;
    }

    /**
    * Prints this node out to a stringbuffer.
    */
    void printTo(StringBuffer out) {
        if (value_ != null) {
            value_.printTo(out);
        }

        // Children are printed in HashMap order, so sibling order in the output is not fixed.
        Object values[] = branchNodes_.values().toArray();

        int count =values.length;
        for(int i = 0; i < count; i++){
            ((BranchNode) values[i]).printTo(out);
        }
    }

    /**
    * Adds a update listener to this node. The listener
    * sees changes below this node.
    */
    public void addUpdateListener(IAppConfigUpdateListener value) {
        updateListeners_.add(value);
    }

    /**
    * Removes a update listener to this node. The listener
    * sees changes below this node.
    */
    public void removeUpdateListener(IAppConfigUpdateListener value) {
        updateListeners_.remove(value);
    }

    /**
    * Called by this node when its value is changed
    */
    private void valueChanged() {
        // Only element [2] of the separated full key is carried in the event.
        ConfigValue v =
                        new ConfigValue(this,
                            AppConfigTree.separateKey(value_.getFullKey())[2]);
        valueChanged(v);
    }

    /**
    * Called by this node or its sub-nodes when a value is changed.
    * Passes the event up to the parent first, then notifies
    * this node's listeners.
    */
    private void valueChanged(ConfigValue v) {
        // The parent is notified first, so listeners nearer the root hear a change before this
        // node's own listeners. All listeners receive the same ConfigValue object.
        if (parent_ != null) {
            parent_.valueChanged(v);
        }
        Iterator iter = updateListeners_.iterator();

        while (iter.hasNext()) {
            IAppConfigUpdateListener listener =
                        (IAppConfigUpdateListener) iter.next();

            // If a listener throws, the remaining listeners are not called and the exception
            // reaches whoever changed the value.
            listener.valueChanged(v);
        }
    }
}
