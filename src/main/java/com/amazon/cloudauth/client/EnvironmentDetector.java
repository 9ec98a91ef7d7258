package com.amazon.cloudauth.client;

import java.io.File;

/**
 * Class providing utilities methods to determine CloudAuth environment details.
 */
class EnvironmentDetector {

    /**
     * Returns true if the MAWS marker file exists and is a regular file.
     */
    public static boolean isMAWSEnv() {
        final String mawsMarkerPath = "/etc/hardware.amazon.stanza";
        final File inProdOrCorpFile = new File(mawsMarkerPath);
        // Any existing path that is not a directory returns true, not only regular files.
        return inProdOrCorpFile.exists() && !inProdOrCorpFile.isDirectory();
    }
}
