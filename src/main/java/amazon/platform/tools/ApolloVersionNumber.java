package amazon.platform.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an Apollo package version number
 *
 */
public class ApolloVersionNumber implements Comparable {

    /**
     * Creates a version number from int values
     * @param majorV
     * @param minorV
     * @param patchV
     */
    public ApolloVersionNumber(int majorV, int minorV, int patchV) {
        this.major = majorV;
        this.minor = minorV;
        this.patch = patchV;
    }

    /**
     * Creates a version number from a properly formatted string.
     * @param version - string representing the version number
     * @throws IllegalArgumentException if the version string does not match the accepted format
     */
    public ApolloVersionNumber(String version) throws IllegalArgumentException {
        // find() rather than matches(): surrounding text is ignored, so "pkg-1.2-3-x" parses as
        // 1.2-3. A number beyond int range throws NumberFormatException, which is an
        // IllegalArgumentException.
        final Matcher matcher = PATTERN.matcher(version);
        if(!matcher.find()) {
            throw new IllegalArgumentException("Unable to parse version number");
        }

        int group = 0;

        this.major = Integer.parseInt(matcher.group(++group));
        this.minor = Integer.parseInt(matcher.group(++group));
        this.patch = Integer.parseInt(matcher.group(++group));
    }
    
    /**
     * String that represents this version number. Format: <major>.<minor>-<patch>
     */
    public String toString() {
        return this.major + "." + this.minor + "-" + this.patch;
    }
    
    /**
     * Use major, minor, and patch to see if this is before or after another version number
     */
    public int compareTo(ApolloVersionNumber anotherAVN) {
        // Compares major, then minor, then patch numerically, so 1.10-0 sorts after 1.9-5.
        int result = Integer.valueOf(this.major).compareTo(Integer.valueOf(anotherAVN.getMajor()));
        
        if(result == 0) {
            result = Integer.valueOf(this.minor).compareTo(Integer.valueOf(anotherAVN.getMinor()));
            
            if(result == 0) {
                result = Integer.valueOf(this.patch).compareTo(Integer.valueOf(anotherAVN.getPatch()));
            }
        }
        
        return result;
    }
    
    /**
     * Compare to another object of ApolloVersionNumber type
     * See compareTo(ApolloVersionNumber)
     * Throws ClassCastException if the object isn't an ApolloVersionNumber type
     */
    public int compareTo(Object o) {
        // Raw Comparable entry point, used by sorting of untyped collections.
        return this.compareTo((ApolloVersionNumber)o);
    }
    
    /**
     * Gets the major version number 
     * @return major version number
     */
    public int getMajor() {
        return this.major;
    }
    
    public int getMinor() {
        return this.minor;
    }
    
    public int getPatch() {
        return this.patch;
    }
    
    public boolean equals(Object o)
    {
        if ( o == this ) {
            return true;
        }
        if ( o == null ) {
            return false;
        }
        if ( getClass() != o.getClass() ) {
            return false;
        }
        ApolloVersionNumber other = (ApolloVersionNumber) o;
        return (this.major == other.major)
        &&     (this.minor == other.minor)
        &&     (this.patch == other.patch);
    }
    
    public int hashCode()
    {
        // Equal versions print the same string, so this stays consistent with equals.
        return this.toString().hashCode();
    }
    
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\-(\\d+)");
    
    private final int major, minor, patch;
}
