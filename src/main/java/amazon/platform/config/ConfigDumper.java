/*
 * Prints the effective configuration for an application, built from command-line arguments, to
 * standard output. AppConfig is initialized twice. The first pass uses placeholder names only to
 * read the help, app and appgroup keys from the arguments. The tree is then cleared and rebuilt
 * with the real names before it is dumped, optionally filtered by a key prefix. The process ends
 * with exit code 0 on success and 1 if the rebuild or dump throws.
 */
package amazon.platform.config;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for dumping the contents of a config to System.out.
 * It requires a --root argument to specify which config to dump;
 * --app and --appgroup are recommended.
 */

public class ConfigDumper {

     static String placeholder = "garbage";
     static String appName;
     static String appGroup;
     static String[] argv;
     static List warningsAndErrors;


    public static void main(String[] args) {

        argv = args; 

        // usage() exits the process, so empty arguments never reach initialization.
        if(args.length == 0){
            System.err.println("Require at least a --root argument");
            usage();
        }
        

        // This pass exists only so the arguments can be parsed and the app, appgroup and help keys
        // looked up before the real names are known.
        AppConfig.initialize(placeholder, placeholder, args);
        if(AppConfig.findObject("help") != null || AppConfig.findObject("h") != null){
            usage();
        }

        warningsAndErrors = new ArrayList();
        

        appName = AppConfig.findString("app");
        if(appName == null){
            warningsAndErrors.add("Warning: you haven't specified an appname");
            appName = placeholder;
        }
        appGroup = AppConfig.findString("appgroup");
        // A group equal to the placeholder is treated as unspecified, the same as a missing group.
        if(appGroup == null || appGroup.equals(placeholder)){
            warningsAndErrors.add("Warning: you haven't specified an appgroup");
            appGroup = placeholder;
        }
       
        for (Iterator iterator = warningsAndErrors.iterator(); iterator.hasNext();) {
            System.err.println(iterator.next());
        }

        
        try {
            // re-initialize with the real application name and group
            AppConfig.myTree = null;
            // The tree was set back to null just above because initialize throws if the tree
            // already exists. The arguments saved in argv are reused so both passes see the same
            // input.
            AppConfig.initialize(appName, appGroup, argv);
            String keyPrefix = AppConfig.findString("keyPrefix");
            String s;
            if (keyPrefix == null) {
                s = AppConfig.dumpConfig();
            } else {
                // The prefix is passed to dumpConfig(String), and the usage text says it may
                // contain "*" components.
                s = AppConfig.dumpConfig(keyPrefix);
            }
            System.out.println(s);
        }
        catch(Exception exception){
            exception.printStackTrace();
            System.exit(1);
        }

        System.exit(0);

    }

    public static void usage(){
        PrintStream p = System.err;
        p.println("Usage: ");
        p.println("\t% dumpConfig <args>");
        p.println("\tRequired args:              --root=<yourConfigRoot>");
        p.println("\tRecommended args:           --app=<appName> --appgroup=<appgroupName>");
        p.println("\tOptional arg:               --keyPrefix=<keyPrefix> - can include \"*\" components");
        p.println("\tOptional but notable args:  --override=<overrideFile>");
        p.println("\t                            --site=<siteName>");
        p.println("\t                            --user=<user>");
        p.println("\t                            --machine=<fullHostName>");
        p.println("\n\tTo get accurate output from this app, you should run it in the same environment as you would run your application <appname>, with the same command line and adding --user=<uid>, or as the same user.\n\tIf you run as a different user, you can lose information from that user file, or add information from the user file of the current uid.\n\tIf you run on a different machine, you the same risk as above with respect to machine and site config files.\n\tLastly, you risk losing any information that was present in the environment variable BRAZIL_CONFIG");
        // Both the help path and the empty-argument path end here with exit code 0.
        System.exit(0);
    }
    
}
