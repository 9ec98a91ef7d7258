/*
 * Copies configuration directories from build dependencies into one target directory, as an Ant
 * task. Sources come from nested filesets, from named packages resolved through project
 * properties, or, when auto mode is on, from every dependency that has a brazil-config directory.
 * The attribute setters and nested elements run before execute, which gathers the auto sources,
 * checks that a target and at least one source exist, and copies each included file to the same
 * relative path under the target.
 */
package amazon.platform.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

/**
 * An Ant task that will copy brazil-config/ directories into the specified
 * directory.
 *
 */

public class BrazilConfigTask extends Task {

    private static final FileUtils utils = new FileUtils() {};

    private final ArrayList files = new ArrayList();
    private File            directory;
    /**
     * Starts on, so a task with no attributes or nested elements scans all dependencies.
     */
    private boolean         auto = true;
    /**
     * Becomes true once auto has been set, explicitly or by adding a fileset. After that, later
     * filesets no longer change auto.
     */
    private boolean         override = false;

    public void setDir(File directory) {
        this.directory = directory.getAbsoluteFile();
    }

    public void setAuto( boolean auto ) {
        // Marks auto as chosen, so an explicit auto attribute is not turned off by filesets added
        // later.
        override = true;
        this.auto = auto;
    }

    public void addConfiguredFileSet( FileSet fs ) {
        // Adding the first source turns auto scanning off unless auto was already set. Listing
        // sources by hand therefore limits the copy to those sources.
        if( !override ) setAuto(false);
        files.add( fs );
    }

    /**
     * <package name="..." />
     *
     * <p>Include a given dependency in your config, i.e:
     *
     * <p><pre>
     * &lt;package name="Tokyo" /&gt;
     * &lt;package name="Servicing" /&gt;
     * &lt;package name="PMU" /&gt;
     * </pre>
     *
     * @param mp the new element
     */
    public void addConfiguredPackage( ConfigPackage mp ) {
        FileSet fs = new FileSet();
        fs.setProject( getProject() );
        // A matching property looks like "brazil.package.<name>-<anything>.base.dir", and its
        // value is the package's base directory.
        String prefix = "brazil.package."+mp.name+"-";
        String p = null;
        for( Iterator i=getProject().getProperties().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String k = (String) e.getKey();
            if( k.startsWith( prefix ) && k.endsWith( ".base.dir" ) ) {
                p=(String)e.getValue();
                // Only the first match in the project's property iteration is used, even when
                // several properties match.
                break;
            }
        }
        if( p==null ) throw new BuildException( "Could not find package "+mp.name );
        File file = new File( p, "brazil-config" );
        // A package found without a brazil-config directory is only reported and adds no source.
        // An unknown package name fails the build.
        if( !file.exists() ) {
            System.err.println( "Could not find brazil-config in package "+mp.name+" @ "+file );
            return;
        }
        // The base is the parent directory, so included paths keep their "brazil-config/" prefix
        // and are copied under target/brazil-config/.
        fs.setDir( file.getParentFile() );
        fs.setIncludes( "brazil-config/**" );
        addConfiguredFileSet( fs );
    }

    private void addAllDependenciesWithBrazilConfig( ) {
        boolean found = false;
        for( Iterator i=getProject().getProperties().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String k = (String) e.getKey();
            if( k.startsWith( "brazil.package." ) && k.endsWith( ".base.dir" ) ) {
                File file = new File( (String)e.getValue(), "brazil-config" );
                // Dependencies without a brazil-config directory are skipped.
                if( !file.isDirectory() ) continue;
                
                FileSet fs = new FileSet();
                fs.setProject( getProject() );
                fs.setDir( file.getParentFile() );
                fs.setIncludes( "brazil-config/**" );
                addConfiguredFileSet( fs );
                found = true;
            }
        }
        if( !found ) {
            System.err.println( "No brazil-config was found in dependencies" );
        }
    }

    public static class ConfigPackage {
        private String name;
        public void setName( String name ) {
            this.name = name;
        }
    }

    public void execute() throws BuildException {
        if( auto ) {
            // Runs before the checks below, so sources found automatically count toward the
            // required non-empty source list.
            addAllDependenciesWithBrazilConfig();
        }

        if( directory==null ) throw new BuildException( "dir attribute required" );
        if( files.size()==0 ) throw new BuildException( "brazil-config source required" );

        directory.mkdirs();
        
        Project project = getProject();
        for( Iterator i = files.iterator(); i.hasNext(); ) {
            FileSet        fs = (FileSet) i.next();
            DirectoryScanner ds = fs.getDirectoryScanner(project);
            // This local array hides the field of the same name and holds the paths relative to
            // the fileset base.
            String[] files = ds.getIncludedFiles();
            for( int j=0; files!=null && j<files.length; j++ ) {
                File src = new File(ds.getBasedir(), files[j]);
                File dst = new File(directory, files[j]);
                // Creates each nested output directory before copying, since the copy target may
                // sit deeper than the root created above.
                dst.getParentFile().mkdirs();
                try {
                    utils.copyFile( src, dst );
                } catch( IOException e ) {
                    throw new BuildException( e );
                }
            }
        }
    }
}
