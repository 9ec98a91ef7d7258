package com.amazon.aaa.environmentroot;

import amazon.platform.tools.ApolloEnvironmentInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the root directory to use at run time: an Apollo environment, a build workspace, or a
 * ToD workspace, chosen by 'aaa_env_root_type' or by fallback in that order.
 */
public class EnvironmentRootProviderUtils {
    private static final Log LOG = LogFactory.getLog(EnvironmentRootProviderUtils.class);
    private static final ApolloEnvironmentInfo ENVIRONMENT_INFO;

    static {
        // Runs once when the class loads, so a change to the machine's Apollo environment
        // afterwards is never seen. Null here means no Apollo root for the life of the JVM.
        ENVIRONMENT_INFO = initialize();
    }

    /**
     * Attempts to initialize the ApolloEnvironmentInfo. If it fails, then returns null.
     *
     * @return The ApolloEnvironmentInfo if successful. Otherwise null.
     */
    protected static ApolloEnvironmentInfo initialize() {
        try {
            // Both an undefined root and an I/O failure yield null, which callers treat as "not
            // running in Apollo"; only the I/O failure leaves a trace, on stderr rather than the
            // log.
            return new ApolloEnvironmentInfo();
        } catch (ApolloEnvironmentInfo.EnvironmentRootUndefinedException e) {
            //Do nothing, will return null.
        } catch (IOException ioe) {
            System.err.println("IOException:" + ioe);
        }
        return null;
    }

    /**
     * Returns a user desired root type configured through 'aaa_env_root_type'
     * Checks in both environment variables and system properties.
     *
     * @return a {@link EnvRootType} that represents a user configured type of root.
     * return null if the 'aaa_env_root_type' field is not found in either environment
     * variables or system properties.
     */
    private static EnvRootType getDesiredEnvRootType() {
        // The environment variable wins over the system property; the property is read only when
        // the variable is absent.
        String desiredRootType = System.getenv("aaa_env_root_type");
        if (desiredRootType == null) {
            desiredRootType = System.getProperty("aaa_env_root_type");
        }
        if (desiredRootType != null) {
            try {
                // valueOf needs an exact, case-sensitive constant name, so "apollo" or " APOLLO"
                // throws here instead of being ignored.
                return EnvRootType.valueOf(desiredRootType);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("aaa_env_root_type doesn't match any existing cases: " +
                        "APOLLO/WORKSPACE");
            }

        }
        return null;
    }

    /**
     * <p>
     * Gets the environment root on this machine. If no root configuration is specified,
     * it will return the Apollo Environment root if one is
     * present on the machine. Otherwise it will fall back to the Workspace root
     * and return it if one is present on the machine.
     * </p>
     * <p>
     * If root configuration `aaa_env_root_type` specified,
     * then it will just return the root directory for that type.
     *
     * @return The environment root. Null if environment root could not be found based on where
     *         this is run (and the configuration `aaa_env_root_type`).
     */
    public static String getEnvRoot() {
        // The Apollo root comes from the value cached at class load. An unrecognised
        // 'aaa_env_root_type' makes the next call throw, so this method throws too instead of
        // returning null.
        String apolloEnvRoot = getApolloEnvRoot();
        EnvRootType desiredRootType = getDesiredEnvRootType();
        if (desiredRootType == null) {
            //Fall Back
            LOG.debug("aaa_env_root_type is not in Environment Variable or System Property, Falling back");

            // With no setting, the order is Apollo, then build workspace, then ToD workspace; the
            // first non-null wins.
            if (apolloEnvRoot != null) {
                return apolloEnvRoot;
            }
            LOG.debug("ApolloEnvironmentInfo was not present. Attempting to search for Workspace Root.");
            String workspaceEnvRoot = getWorkspaceEnvRoot();
            if (workspaceEnvRoot != null) {
                return workspaceEnvRoot;
            }
            LOG.debug("Not running from Workspace. Attempting to search for TodWorkspace Root");
            String todWorkspaceEnvRoot = getTodWorkspaceEnvRoot();
            if (todWorkspaceEnvRoot != null) {
                return todWorkspaceEnvRoot;
            }
        } else {
            if (desiredRootType == EnvRootType.APOLLO) {
                if (apolloEnvRoot == null) {
                    LOG.warn("aaa_env_root_type is set to APOLLO but failed to find apollo root");
                }
                // APOLLO never falls back to a workspace; a missing root is returned as null after
                // the warning.
                return apolloEnvRoot;
            } else if (desiredRootType == EnvRootType.WORKSPACE) {
                //Running from Workspace
                String workspaceEnvRoot = getWorkspaceEnvRoot();
                if (workspaceEnvRoot != null) {
                    return workspaceEnvRoot;
                }
                LOG.debug("Not running from Workspace. Attempting to search for TodWorkspace Root");
                String todWorkspaceEnvRoot = getTodWorkspaceEnvRoot();
                if (todWorkspaceEnvRoot != null) {
                    return todWorkspaceEnvRoot;
                }
                LOG.warn("aaa_env_root_type is set to WORKSPACE but failed to find workspace root");
            }
        }
        return null;

    }

    public static ApolloEnvironmentInfo getApolloEnvironmentInfo() {
        return ENVIRONMENT_INFO;
    }

    public static String getApolloEnvRoot() {
        return ENVIRONMENT_INFO == null ? null : ENVIRONMENT_INFO.getRoot();
    }

    /**
     * Get the workspace root, if one is present.
     * <p>
     * Walks up from the present working directory looking for a package
     * directory under a "src" or "build" directory whose parent holds a
     * "packageInfo" file.
     *
     * @return The path to the workspace root when our present working
     *         directory is a Brazil build workspace or null if not
     *         currently in a Brazil build workspace directory.
     */
    static String getWorkspaceEnvRoot() {
        File pwd = new File("").getAbsoluteFile();
        File curDir = pwd;
        File parentDir;
        File grandparentDir;
        // Each pass treats curDir as a candidate package directory. Example: from
        // /ws/src/MyPkg/lib with /ws/packageInfo present, the loop stops at curDir=/ws/src/MyPkg
        // and returns /ws/AAA/MyPkg-jdoe for user jdoe.
        while (true) {
            parentDir = (curDir == null) ? null : curDir.getParentFile();
            grandparentDir = (parentDir == null) ? null : parentDir.getParentFile();
            // Ends the search once fewer than two ancestors remain above curDir, i.e. the walk has
            // reached the filesystem root.
            if (grandparentDir == null) {
                LOG.debug(
                        "Not running in a Brazil workspace package; " +
                                        "present working directory is [" + pwd + "].");
                return null;
            }
            if ((parentDir.getName().equals("src")
                            || parentDir.getName().equals("build"))
                    && new File(grandparentDir, "packageInfo").exists()) {
                break;
            }
            curDir = parentDir;
        }

        File workspaceRoot = grandparentDir;
        String packageName = curDir.getName();
        String currentUser = System.getProperty("user.name").trim();
        return workspaceRoot + "/AAA/" + packageName + "-" + currentUser;
    }

    /**
     * Get the ToD Workspace root, if one is present.
     *
     * @return The workspace path based on the environment variables
     *         AAA_TOD_WORKSPACE_ROOT and AAA_TOD_WORKSPACE_PACKAGE or null if
     *         either is not set
     */
    public static String getTodWorkspaceEnvRoot() {
        String workspaceRoot = System.getenv("AAA_TOD_WORKSPACE_ROOT");
        if (workspaceRoot == null) {
            return null;
        }
        String packageName = System.getenv("AAA_TOD_WORKSPACE_PACKAGE");
        if (packageName == null) {
            return null;
        }
        String username = System.getProperty("user.name");

        // Each part is trimmed, so a root of "/ws " and package " P" give "/ws/AAA/P-jdoe" for
        // user jdoe.
        return workspaceRoot.trim() + "/AAA/" + packageName.trim() + "-" + username.trim();
    }

}
