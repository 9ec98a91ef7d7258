/*
 * Reads the line-based manifest file at <root>/Apollo/Manifest into an unmodifiable map from
 * stanza name to a map of attribute names and values, then answers lookups against that map. The
 * no-argument constructor finds the root from the working directory when it lies under an /apollo
 * env tree, and otherwise from the APOLLO_ACTUAL_ENVIRONMENT_ROOT variable; the other constructor
 * takes the root as given. The getters read single attributes from the "environment", "deployment"
 * and "host" stanzas. getOperationalConfiguration expands the quoted setList of the
 * "configurations" stanza into the matching "OCF." stanzas. Both fields are final and set only in
 * the constructors.
 */
package amazon.platform.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ApolloEnvironmentInfo
{
    
    private static final Logger LOG = Logger.getLogger(ApolloEnvironmentInfo.class);
    
    private static final String AC_ENVIRONMENT = "environment"; 
    private static final String AC_ENVIRONMENT_ALIAS = "environmentAlias";
    private static final String AC_ENVIRONMENT_DIFF_ID = "environmentDiffId";
    private static final String AC_ENVIRONMENT_INSTANCE_ID = "environmentInstanceId";
    private static final String AC_ENVIRONMENT_FULL_NAME = "environmentFullName";
    private static final String AC_ENVIRONMENT_NAME = "environmentName";
    private static final String AC_ENVIRONMENT_STAGE_ID = "environmentStageId";
    private static final String AC_HOST = "host";
    private static final String AC_OSREV = "osrev";
    private static final String AC_RUN_AS_USER = "runAsUser";
    private static final String AC_STAGE = "stage"; 
    private static final String AC_CONFIGURATIONS = "configurations";
    /**
     * quotedStringsToList splits an item on the first occurrence of this separator, so the item
     * "1~~~5" becomes a ValueRange with lower "1" and upper "5".
     */
    private static final String AC_RANGE_SEPARATOR = "~~~"; 
    private static final String AC_DEPLOYMENT ="deployment";
    private static final String AC_DEPLOYMENT_ID = "deploymentId";
    private static final String OCF_PREFIX = "OCF.";

    private static final String ENV_VAR_APOLLO_ROOT = "APOLLO_ACTUAL_ENVIRONMENT_ROOT";
    
    private static final Pattern STANZA_ENTRY_REG_EXP = Pattern.compile("^(\\S+):"); // Ex: environment:
    /**
     * Group 1 is the name and group 2 is everything after the '=' up to the end of the line. When
     * the line has no spaces, the greedy name keeps all but the last '=', so "a=b=c" gives name
     * "a=b" and value "c".
     */
    private static final Pattern STANZA_NAME_VALUE_REG_EXP = Pattern.compile("^\\s*(\\S+)\\s*=\\s*(.*)$"); // Ex: @ps = /etc/postfix
    /**
     * Group 1 is the body of the first double-quoted item, where a backslash escapes the next
     * character. Group 2 is the text after the closing quote and any spaces. Any non-blank text
     * before the first quote makes the match fail.
     */
    private static final Pattern LIST_STRING_SPLIT = Pattern.compile("^\\s*\"((?:[^\"\\\\]+|\\\\.)*)\"\\s*(.*)$");
    private static final Pattern REMOVE_BACKSLASH = Pattern.compile("\\\\(.)");
    
    
    /**
     * Each value maps an attribute name to a String. In "OCF." stanzas the value may instead be a
     * ValueRange or an unmodifiable List of items.
     */
    private final Map manifest;
     
    /**
     * This is the directory the manifest was read from; getRoot instead builds its path from the
     * manifest's alias.
     */
    private final String actualRoot;
            
    
    public ApolloEnvironmentInfo()
        throws IOException, EnvironmentRootUndefinedException
    {
        

        // Both values are canonical paths, so the comparison below is not thrown off by symlinks
        // or relative segments.
        String userDir = this.getUserDir();
        String envDir = this.getEnvDir();
            
        // A match on the working directory takes priority over the variable. The variable is then
        // used only to check agreement, and a warning is logged when it is unset or names a
        // different directory.
        if(userDir != null) {
            this.actualRoot = userDir;
        
            File userDirFile = new File(userDir).getCanonicalFile();
            File envDirFile;
            if(envDir != null) {
                envDirFile = new File(envDir).getCanonicalFile();
            }
            else {
                envDirFile = null;
            }
            
            if(!userDirFile.equals(envDirFile)) {
                LOG.warn("Defining user.dir to derive manifest file path is discouraged. Environment variable " + ApolloEnvironmentInfo.ENV_VAR_APOLLO_ROOT + " should be defined instead!");
            }
            
        }
        else if (envDir != null) {
            this.actualRoot = envDir;
        }
        else {
            // The exception is unchecked, so the compiler does not force callers to catch it even
            // though the constructor declares it.
            throw new EnvironmentRootUndefinedException();
        }
        this.manifest = loadManifest(this.actualRoot);
    }
    
    
    protected String getUserDir()
        throws IOException
    {
        String userDir = null;
        // Canonicalising /apollo adds the real target of a symlinked /apollo as a third accepted
        // prefix. For example, if /apollo links to /x/apollo and the working directory is
        // /apollo/env/Foo/bin, its canonical form /x/apollo/env/Foo/bin yields
        // "/x/apollo/env/Foo".
        String apolloBaseDir = new File("/apollo").getCanonicalPath(); // cheap way to deal with a symlink to apollo
        Pattern apolloDirTreeRegExp = Pattern.compile("^((/net/[^/]+)?/apollo|" + apolloBaseDir + ")/_?env/[^/]+");
        String currentPath = new File(System.getProperty("user.dir")).getCanonicalPath();
        Matcher rootMatcher = apolloDirTreeRegExp.matcher(currentPath);
        // The pattern is anchored with ^, so group() returns only the env/<name> prefix and drops
        // any deeper subdirectories. It returns null when the working directory is outside the
        // tree.
        if(rootMatcher.find()) {
            userDir = rootMatcher.group();
        }
        
        return userDir;
    }
    

    protected String getEnvDir()
        throws IOException
    {
        String envDir = System.getenv(ENV_VAR_APOLLO_ROOT);
        if(envDir != null) {
            envDir = new File(envDir).getCanonicalPath();
        }
        return envDir;
    }
    
    
    /**
     * No discovery and no warning happen here. rootDir is used as given, without canonicalisation,
     * and an IOException propagates when the manifest cannot be read.
     */
    public ApolloEnvironmentInfo(String rootDir)
        throws IOException 
    {
        this.actualRoot = rootDir;
        this.manifest = loadManifest(this.actualRoot);
    }
    
    public String getRoot()
    {
        return "/apollo/env/" + getAlias();
    }
    
    public String getActualRoot()
    {
        return this.actualRoot;
    }
    
    public String getAlias()
    {
        return getEnvVar(AC_ENVIRONMENT_ALIAS);
    }
    
    public String getFullName()
    {
        return getEnvVar(AC_ENVIRONMENT_FULL_NAME);
    }
    
    public String getStageName()
    {
        return getEnvVar(AC_ENVIRONMENT_NAME);
    }
    
    public String getStageId()
    {
        return getEnvVar(AC_ENVIRONMENT_STAGE_ID);
    }
    
    public String getDiffId()
    {
        return getEnvVar(AC_ENVIRONMENT_DIFF_ID);
    }
    
    public String getEnvironmentStageRevisionId()
    {
        return getEnvVar(AC_ENVIRONMENT_INSTANCE_ID);
    }
    
    public String getStage()
    {
        return getEnvVar(AC_STAGE);
    }
    
    public String getOsRevision()
    {
        // This reads the host stanza directly instead of going through getEnvVar.
        return (String) manifestGet(AC_HOST).get(AC_OSREV);
    }
    
    public String getRunAsUser()
    {
        return getEnvVar(AC_RUN_AS_USER);
    }
    
    public String getDeploymentId()
    {
        return getDeploymentVar(AC_DEPLOYMENT_ID);
    }
    
    /**
     * Returns null for a set name that is not listed in setList.
     */
    public Map getOperationalConfiguration(String set)
    {
        return (Map) getOperationalConfiguration().get(set);
    }
    
    public Map getOperationalConfiguration()
    {
        
        final Map configs = manifestGet(AC_CONFIGURATIONS);
        String setList = null;
        if( configs != null ) { 
            setList = (String) configs.get("setList");
        }
        // A missing "configurations" stanza and a stanza without a setList attribute both end up
        // here.
        if( setList == null ) {
            throw new RuntimeException(AC_CONFIGURATIONS + ": setList= not found in Manifest");
        }
        
        Map result = new HashMap();
        
        // "configurations" has no "OCF." prefix, so setList is stored as raw text and parsed only
        // here. Each item must be a plain quoted name, because an item containing ~~~ becomes a
        // ValueRange and the String cast below then throws ClassCastException.
        List sets = quotedStringsToList( setList );
        
        Iterator iter = sets.iterator();
        while (iter.hasNext()) {
            String set = (String)iter.next();
            // For example, the setList "A" "B" gives {A=manifest["OCF.A"], B=manifest["OCF.B"]}. A
            // set without its stanza maps to null.
            Map setConfig = manifestGet( OCF_PREFIX + set );
            result.put(set, setConfig);
        }
        return result;
    }
    
    public Map getPackageAttributes( String packageName )
    {
        return manifestGet( packageName );
    }
    
    public String toString()
    {
        return "{actualRoot=" + this.actualRoot + ", manifest=" + this.manifest.toString() + "}";
    }
    
    private String getEnvVar(String var)
    {
        // Returns null when the attribute is absent. When the manifest has no environment stanza,
        // the lookup throws NullPointerException.
        return (String) getEnvironment().get(var);
    }
    
    private String getDeploymentVar(String var)
    {
        return (String) getDeployment().get(var);
    }

    private Map getEnvironment()
    {
        return manifestGet(AC_ENVIRONMENT);
    }

    private Map getDeployment()
    {
        return manifestGet(AC_DEPLOYMENT);
    }
    
    private Map manifestGet(String key)
    {
        return (Map) this.manifest.get(key);
    }
    
    /**
     * Each pass builds a new matcher on the unconsumed tail and stops at the first tail that does
     * not start with a quoted item, so unquoted text is dropped. For example, "a" "b\"c" "1~~~5"
     * gives [a, b"c, ValueRange(1,5)]. Empty or unquoted input gives an empty list.
     */
    private static List quotedStringsToList( String quotedString)
    {
        List sets = new ArrayList();
        
        String remaining = quotedString;
        for (Matcher listSplit = LIST_STRING_SPLIT.matcher( remaining );
                listSplit.find();
                listSplit = LIST_STRING_SPLIT.matcher( remaining ))
        {
            String unquoted = listSplit.group( 1 );
            remaining = listSplit.group( 2 );
            // Escapes are removed before the split, so an escaped character cannot prevent a
            // separator from being found.
            unquoted = REMOVE_BACKSLASH.matcher( unquoted ).replaceAll("$1");
            int rangeSeparatorIndex = unquoted.indexOf( AC_RANGE_SEPARATOR );
            // The check is > 0 rather than >= 0, so "~~~5" stays a plain string. Only the first
            // separator splits the item, so "1~~~5~~~9" gives upper "5~~~9".
            if (rangeSeparatorIndex > 0) {
                String lower = unquoted.substring(0, rangeSeparatorIndex );
                String upper = unquoted.substring(rangeSeparatorIndex + AC_RANGE_SEPARATOR.length());
                sets.add( new ValueRange(lower, upper) );
            }
            else {
                sets.add( unquoted );
            }
        }
        return sets;
    }
    
    
    private static Map loadManifest(String actualRoot)
        throws IOException
    {
        Map result = new HashMap();
        BufferedReader file = null;
        FileReader fr = null;
        try {
            String line;
            // Ex: MyPackage: Attribute1 = value of attr1 Attribute2 = value of attr2
            String manifestName = actualRoot + "/Apollo/Manifest";
       
            fr = new FileReader(manifestName);
            file = new BufferedReader(fr);
            line = null;
            // When true, the current line is reprocessed without reading a new one. This lets a
            // header's trailing text, or a line that ends a stanza, pass to the other loop.
            boolean sameLine = false;
            while (true) {
                
                if (!sameLine) {
                    if( ( line = file.readLine() ) == null ) {
                        break;
                    }
                    line = line.trim();
                }
                sameLine = false;
                
                boolean ocfEntry = false;
                
                if( line.startsWith("#") || line.length() == 0 ) {
                    continue;
                }
                Matcher entryMatcher = STANZA_ENTRY_REG_EXP.matcher(line);
                
                // This rejects lines that do not begin with a non-blank name followed directly by
                // a colon, such as a name=value line before any stanza.
                if(!entryMatcher.find()) {
                    LOG.warn("skipping invalid entry in " + manifestName + ":" + line);
                    continue;
                }
                
                String entry = entryMatcher.group(1); // Ex: MyPackage
                if(entry.startsWith(OCF_PREFIX)) {
                    ocfEntry = true;
                }
                Map values = new HashMap();
                // When a stanza name appears twice, the later stanza replaces the earlier one.
                result.put(entry, values);
                
                int end = entryMatcher.end();
                // The text after the colon becomes the first attribute line. Since each value runs
                // to the end of the line, "P: A = x B = y" stores A = "x B = y" only.
                if (line.length() > end) {
                    line = line.substring( end ).trim(); // Ex: Attribute1 = value of attr1 Attribute2 = value of attr2
                    sameLine = true;
                }
                
                while (true) {
                    
                    if (!sameLine) {
                        if( ( line = file.readLine() ) == null ) {
                           break;
                        }
                        line = line.trim();
                    }
                    sameLine = false;
                    if( line.startsWith("#") || line.length() == 0 ) { 
                      continue;
                    }

                    Matcher nameValuePairMatcher = STANZA_NAME_VALUE_REG_EXP.matcher( line );
                    // A line that is not name=value ends this stanza and goes back to the outer
                    // loop as a possible new header. At end of file the outer loop calls readLine
                    // again, gets null and stops.
                    if (!nameValuePairMatcher.find()) {
                        sameLine = true;
                        break;
                    }
                    String name = nameValuePairMatcher.group(1); // Ex: Attribute1
                    String value = nameValuePairMatcher.group(2); // Ex: "value of attr1"

                    // For example, x = "a" "b" stores a List [a, b], x = "a" stores "a", and x = a
                    // stores "", since unquoted text yields no items.
                    if ( ocfEntry ) {
                        List list = quotedStringsToList( value );
                        if (list.size() == 0) {
                           values.put(name, "");
                        }
                        else if (list.size() == 1) {
                           values.put(name, list.get(0));
                        }
                        else {
                           values.put(name, Collections.unmodifiableList( list )); 
                        }
                    }
                    else {
                        // Only OCF entries are parsed as quoted lists
                        values.put(name, value);
                    }
                }
            } // while (true) file loop;
        }
        finally {
            // Both readers are closed and close errors are ignored, so a failure while closing
            // cannot replace an exception from the parse.
            if( file != null ) {
               try { file.close(); } catch (Exception ignored) {
               }
            }
            if ( fr != null ) {
                try { fr.close(); } catch (Exception ignored) {}
            }
        }
        // Only the outer map is wrapped; the inner HashMaps are handed out as they are by
        // getPackageAttributes and getOperationalConfiguration.
        return Collections.unmodifiableMap(result);
    }
    
    
    public static void main(String[] args) throws IOException {
        // The log4j basic console configuration is set up first, so the debug lines below have an
        // appender to write to.
        BasicConfigurator.configure();
        ApolloEnvironmentInfo ainfo = new ApolloEnvironmentInfo();
        LOG.debug("ActualRoot=" + ainfo.getActualRoot());
        LOG.debug("Manifest=" + ainfo);
        LOG.debug("Opconfig=" + ainfo.getOperationalConfiguration());
    }
    
    
    /**
     * The constructor rejects null bounds, so equals and hashCode can dereference both fields
     * without a null check.
     */
    public static class ValueRange {
        
        private final String upperBound;
        private final String lowerBound;
        
        public ValueRange(String lower, String upper)
        {
            if(lower == null) {
                throw new IllegalArgumentException("null lower");
            }
            this.lowerBound = lower;
            if(upper == null) {
                throw new IllegalArgumentException("null upper");
            }
            this.upperBound = upper;
        }
        
        
        public String getLowerBound()
        {
            return this.lowerBound;
        }
        
        public String getUpperBound()
        {
            return this.upperBound;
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
            ValueRange cmp = (ValueRange) o;
            return this.lowerBound.equals( cmp.lowerBound )
            &&     this.upperBound.equals( cmp.upperBound );
                
        }
        
        public int hashCode()
        {
            // The result agrees with equals because it combines the same two fields; for example,
            // bounds "a" and "b" give 97*31+98 = 3105.
            return this.lowerBound.hashCode() * 31 + this.upperBound.hashCode();
        }
        
        public String toString() {
            return "ValueRange{lowerBound=" + this.lowerBound + ", upperBound=" + this.upperBound + "}";
        }
    }
    
    public static class EnvironmentRootUndefinedException extends RuntimeException
    {
        public EnvironmentRootUndefinedException()
        {
            super("Environment variable " + ApolloEnvironmentInfo.ENV_VAR_APOLLO_ROOT + " must be defined to derive manifest file path!");
        }
    }

}
