package amazon.platform.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Verifies that the given config files parse as valid plists.
 * The file paths are taken from the arguments or, if there are none,
 * from System.in, one per line.
 */

public class ConfigFileValidator {

    static Vector badFiles;

    public static void main(String[] args) {
        badFiles = new Vector();

        if (args.length > 0) { /* Take the filenames from args */
            for (int i=0; i<args.length; i++) {
                validateFile(args[i]);
            }
        } else { /* Take them from System.in */
            try {
                BufferedReader stdin = 
                new BufferedReader(new InputStreamReader(System.in));
                String parseFile = null;
                // Each line is taken as one path exactly as read, without trimming.
                while ((parseFile = stdin.readLine()) != null) {
                    validateFile(parseFile);
                }
            } catch (Exception ex) {
                System.err.println(ex);
                System.exit(1);
            }
        }
        
        printResults();
    }

    public static void validateFile(String filePath) {
        try {
            // A null parse result counts as a failure, the same as a thrown exception.
            if (PropertyListParser.parsePath(filePath) == null) {
                badFiles.add(filePath);
            }
        } catch(Exception ex) {
            System.err.println(ex);
            badFiles.add(filePath);
        }
    }

    public static void printResults() {
        if (badFiles.size() > 0) {
            System.out.println("The following "+ badFiles.size() +
                               " file(s) failed");
            for (Enumeration e = badFiles.elements(); e.hasMoreElements() ;) {
                System.out.println(e.nextElement());
            }
            // Exit status is 1 if any file failed. Otherwise main returns normally with status 0.
            System.exit(1);
        } else 
            System.out.println("All files successfully parsed");
    }
    
}
